/*
 * Feeds UtteranceGate 0.1-second chunks (3200 bytes of 16-bit 16 kHz audio) and records, in
 * chunks, each piece it marks as last; the cases pin the kept pre-roll, the silence that ends a
 * sentence, the length cap, the minimum voiced length and flush.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtteranceGateTest {
    private static final byte[] QUIET = new byte[3200];
    private static final byte[] LOUD = Speech.pcm(0.1);

    private final List<Integer> finals = new ArrayList<>();
    /**
     * Dividing by 3200 turns a final piece's bytes into whole chunks; pieces not marked last are
     * ignored.
     */
    private final UtteranceGate gate = new UtteranceGate((pcm, last) -> {
        if (last) finals.add(pcm.length / 3200);
    });

    private void feed(byte[] chunk, int times) {
        for (int i = 0; i < times; i++) gate.feed(chunk, chunk.length);
    }

    @Test
    void aSentenceKeepsItsPreRollAndEndsAfterFiveSilentChunks() {
        feed(QUIET, 10);
        feed(LOUD, 8);
        feed(QUIET, 4);
        assertTrue(finals.isEmpty());
        feed(QUIET, 1);
        // Only three of the ten leading quiet chunks are kept, then the eight voiced and five
        // silent ones: 16.
        assertEquals(List.of(3 + 8 + 5), finals);
    }

    @Test
    void aLongSentenceIsCutAtSixtyChunks() {
        feed(QUIET, 3);
        feed(LOUD, 70);
        assertEquals(List.of(3 + 60), finals);
    }

    @Test
    void tooFewVoicedChunksGiveNothing() {
        feed(QUIET, 3);
        feed(LOUD, 1);
        feed(QUIET, 10);
        assertTrue(finals.isEmpty());
    }

    @Test
    void flushEndsTheSentenceInProgress() {
        feed(LOUD, 3);
        gate.flush();
        assertTrue(finals.isEmpty());
        feed(LOUD, 5);
        gate.flush();
        assertEquals(List.of(5), finals);
    }
}
