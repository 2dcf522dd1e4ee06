package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MatchTest {
    @Test
    void foldDropsCaseMarksAndPunctuation() {
        assertEquals("sous titres realises par la communaute d amara org",
                Match.fold("Sous-titres réalisés par la communauté d'Amara.org", Locale.FRENCH));
        assertEquals("izlediginiz icin tesekkurler",
                Match.fold("İzlediğiniz için teşekkürler", Locale.forLanguageTag("tr")));
        assertEquals("untertitel im auftrag des zdf fur funk 2017",
                Match.fold("Untertitel im Auftrag des ZDF für funk, 2017", Locale.GERMAN));
        assertEquals("", Match.fold("...", Locale.ROOT));
    }

    @Test
    void similarityIsOneMinusEditDistanceOverLength() {
        assertEquals(1 - 3 / 7.0, Match.similarity("kitten", "sitting"), 1e-9);
        assertEquals(1.0, Match.similarity("", ""));
        assertEquals(0.0, Match.similarity("abc", ""));
    }

    @Test
    void saidMatchesWholeWordsInOrder() {
        assertTrue(Match.said("jump", "I JUMP now!", Locale.ENGLISH));
        assertTrue(Match.said("run away", "then, run away fast", Locale.ENGLISH));
        assertFalse(Match.said("run away", "away run", Locale.ENGLISH));
        assertFalse(Match.said("jump", "jumping", Locale.ENGLISH));
        assertFalse(Match.said("...", "anything", Locale.ENGLISH));
        assertEquals(List.of("jump", "run away"),
                Match.saidOf(List.of("stop", "jump", "run away"), new Utterance("Jump and run away!", "en")));
    }
}
