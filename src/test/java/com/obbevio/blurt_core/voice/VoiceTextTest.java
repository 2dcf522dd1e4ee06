/*
 * Calls Voice's static text helpers directly with fixed strings: collapse, junk, which returns a
 * reason or null, and agree, which compares two readings of one sentence.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** What the recognizer's text goes through: collapse, junk and the double-check agreement. */
class VoiceTextTest {
    @Test
    void collapseRemovesNoiseAndRepeats() {
        assertEquals("hello there", Voice.collapse("[Music] hello there ♪♪ (laughs)"));
        assertEquals("I'm sorry.", Voice.collapse("I'm sorry, I'm sorry, I'm sorry"));
        assertEquals("no stop", Voice.collapse("no no no stop"));
        // Three hundred characters come back as 200, so collapse caps the length of its result.
        assertEquals(200, Voice.collapse("x".repeat(300)).length());
    }

    @Test
    void junkNamesWhyASentenceIsNotSpeech() {
        assertEquals("empty", Voice.junk("...", List.of(), "en", 1));
        assertEquals("noise", Voice.junk("Thank you.", List.of(), "en", 1));
        assertEquals("sound description", Voice.junk("Birds chirping", List.of(), "en", 1));
        // The last argument acts as the length in seconds: six words in one second gives 6.0
        // words/s.
        assertEquals("too fast to be real (6.0 words/s)", Voice.junk("one two three four five six", List.of(), "en", 1));
        assertEquals("repeats the hint list", Voice.junk("jump run stop", List.of("jump", "run", "stop"), "en", 0.5));
        // Four words in two seconds, including words outside the hint list, pass as speech.
        assertNull(Voice.junk("jump over the fence", List.of("jump"), "en", 2));
    }

    @Test
    void agreeOnWordsOrOnAHintSaidInBoth() {
        assertTrue(Voice.agree("Jump over the fence.", "jump over the fence", Locale.ENGLISH, List.of()));
        // A single word in the second reading is enough only when it is a hint present in both.
        assertTrue(Voice.agree("please jump over there now", "jump", Locale.ENGLISH, List.of("jump")));
        assertFalse(Voice.agree("please jump over there now", "jump", Locale.ENGLISH, List.of()));
        // An empty second reading does not agree here.
        assertFalse(Voice.agree("the castle gate", "", Locale.ENGLISH, List.of()));
    }
}
