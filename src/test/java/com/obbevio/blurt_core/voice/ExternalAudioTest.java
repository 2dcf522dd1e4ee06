package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.VoiceChat;

/** Simple Voice Chat's 48 kHz frames as a 16 kHz microphone. */
class ExternalAudioTest {
    private static short[] samples(byte[] pcm, int n) {
        short[] s = new short[n / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        return s;
    }

    @Test
    void threeSamplesMakeOneAcrossFramesAndSilenceFillsAGap() {
        Microphone.Source source = ExternalAudio.source();
        try {
            ExternalAudio.push48k(new short[]{300, 600, 900, 30});
            ExternalAudio.push48k(new short[]{60, 90});
            byte[] two = new byte[4];
            assertEquals(4, source.read(two));
            assertArrayEquals(new short[]{600, 60}, samples(two, 4));
            byte[] chunk = new byte[3200];
            long t0 = System.nanoTime();
            assertEquals(3200, source.read(chunk));
            assertTrue(System.nanoTime() - t0 >= 100_000_000L);
            assertArrayEquals(new short[1600], samples(chunk, 3200));
        } finally {
            source.stop();
            source.release();
        }
        assertEquals(-1, source.read(new byte[4]));
    }

    @Test
    void thePluginFollowsTheConnectionAndFeedsFrames() {
        VoiceChat chat = VoiceChat.start();
        assertTrue(ExternalAudio.installed);
        Microphone.Source source = ExternalAudio.source();
        try {
            chat.connect(true);
            assertTrue(ExternalAudio.connected);
            chat.say(new short[]{1000, -2000, 3000});
            byte[] three = new byte[6];
            assertEquals(6, source.read(three));
            assertArrayEquals(new short[]{1000, -2000, 3000}, samples(three, 6));
        } finally {
            chat.connect(false);
            source.release();
            ExternalAudio.installed = false;
        }
        assertFalse(ExternalAudio.connected);
    }
}
