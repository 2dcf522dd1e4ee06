/*
 * Drives the game's Voice with synthetic speech and records which listener callbacks fire:
 * sentence feeds chunks as the microphone would, with the push-to-talk key held or not, and await
 * ticks the voice until enough results arrive or about ten seconds pass. One case checks routing
 * by mode, closing and language; the other floods the decoder and checks for a single slowness
 * hint in chat.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.blurt_core.Game;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Which listeners a finished sentence reaches. */
class VoiceRoutingTest {
    private final List<String> got = new CopyOnWriteArrayList<>();

    /** Speech between quiet chunks, fed as the microphone does, in chunks of the given size. */
    private static void sentence(Voice v, boolean keyDown, int chunk, double seconds) {
        byte[] speech = Speech.pcm(seconds);
        v.setPushToTalk(keyDown);
        for (int i = 0; i < 3; i++) v.feed(new byte[chunk], chunk);
        // Any tail shorter than one chunk is not fed; 1.5 s is 48000 bytes, exactly 15 chunks of
        // 3200.
        for (int at = 0; at + chunk <= speech.length; at += chunk) {
            v.feed(java.util.Arrays.copyOfRange(speech, at, at + chunk), chunk);
        }
        for (int i = 0; i < 6; i++) v.feed(new byte[chunk], chunk);
        // Releasing the key leaves the next sentence in open mode unless it sets the key again.
        v.setPushToTalk(false);
    }

    private void await(Voice v, List<String> expected) throws InterruptedException {
        for (int i = 0; i < 200 && got.size() < expected.size(); i++) {
            v.tick();
            Thread.sleep(50);
        }
        assertEquals(expected, got);
        // Cleared so each await compares only what arrived since the previous one.
        got.clear();
    }

    @Test
    void bySentenceLanguageAndMode() throws InterruptedException {
        Voice v = Game.voice();
        v.config().doubleCheck = false;
        var open = v.listen("test", "en", List.of(), Voice.Mode.OPEN, u -> got.add("open"));
        var ptt = v.listen("test", "en", List.of(), Voice.Mode.PUSH_TO_TALK, u -> got.add("ptt " + u.language()));
        // Waits up to 5 s for the model to load before any speech is fed.
        for (int i = 0; i < 100 && !v.model().ready(); i++) Thread.sleep(50);
        try {
            sentence(v, false, 3200, 1.5);
            await(v, List.of("open"));
            sentence(v, true, 3200, 1.5);
            await(v, List.of("open", "ptt en"));
            // Too short for anyone, then a closed listener gets nothing.
            sentence(v, true, 320, 0.2);
            open.close();
            sentence(v, true, 3200, 1.5);
            await(v, List.of("ptt en"));
            // The latest listener's language decides.
            try (var de = v.listen("test", "de", List.of(), Voice.Mode.OPEN, u -> got.add("de " + u.language()))) {
                sentence(v, true, 3200, 1.5);
                // Only the newest listener hears this one, and the utterance carries its language
                // rather than the push-to-talk listener's.
                await(v, List.of("de de"));
            }
        } finally {
            open.close();
            ptt.close();
            Game.quiet();
        }
    }

    @Test
    void aDecoderFallingBehindHintsOnceAtTheSmallModel() throws InterruptedException {
        Voice v = Game.voice();
        assertEquals(WhisperModel.Size.SMALL, v.model().size());
        v.config().doubleCheck = false;
        try (var open = v.listen("test", "en", List.of(), Voice.Mode.OPEN, u -> got.add("open"))) {
            for (int i = 0; i < 100 && !v.model().ready(); i++) Thread.sleep(50);
            // Five 1.5 s sentences are fed back to back without waiting for any result.
            for (int i = 0; i < 5; i++) sentence(v, false, 3200, 1.5);
            List<String> chat = Game.waitFor(l -> l.contains("too slow"));
            assertEquals(1, chat.stream().filter(l -> l.startsWith("[chat] Speech recognition is too slow")).count(), chat.toString());
            // The three sentences that were queued are still heard, and the hint is not repeated.
            List<String> later = new java.util.ArrayList<>();
            // Each round runs the game command wait 0.05 and keeps its output, so a repeated hint
            // would be caught while the three results come in.
            for (int i = 0; i < 200 && got.size() < 3; i++) later.addAll(Game.run("wait 0.05"));
            assertEquals(List.of("open", "open", "open"), got);
            assertTrue(later.stream().noneMatch(l -> l.contains("too slow")), later.toString());
        } finally {
            Game.quiet();
        }
    }
}
