package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MicrophoneTest {
    private static byte[] samples(int value, int n) {
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    @Test
    void levelsOfKnownSamples() {
        assertEquals(-6.02f, Microphone.db(samples(16384, 100), 200), 0.01f);
        assertEquals(-6.02f, Microphone.db(samples(-16384, 100), 200), 0.01f);
        assertEquals(Microphone.SILENT_DB, Microphone.db(samples(0, 100), 200));
        assertEquals(0.1f, Microphone.rms(samples(300, 100), 200), 1e-6f);
        assertEquals(1f, Microphone.rms(samples(16384, 100), 200));
    }

    @Test
    void theDeadDeviceIsReportedAfterTwoSecondsOfZeros() throws InterruptedException {
        assertTrue(Microphone.devices().contains("Stand-in dead microphone"));
        AtomicInteger chunks = new AtomicInteger();
        try {
            assertTrue(Microphone.start("Stand-in dead microphone", (pcm, n) -> chunks.incrementAndGet()));
            Thread.sleep(1500);
            assertFalse(Microphone.deadSilent);
            Thread.sleep(1000);
            assertTrue(Microphone.deadSilent);
            assertTrue(chunks.get() >= 20);
            // An unknown device falls back to the default, which hears room noise.
            assertTrue(Microphone.start("No such microphone", (pcm, n) -> { }));
            Thread.sleep(300);
            assertTrue(Microphone.db > Microphone.SILENT_DB);
        } finally {
            Microphone.stop();
        }
        assertFalse(Microphone.isOpen());
    }
}
