package com.obbevio.blurt_core.voice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Simple Voice Chat's own microphone frames, read in place of the microphone. */
public final class ExternalAudio {
    private ExternalAudio() {}

    /** Simple Voice Chat is installed. */
    public static volatile boolean installed;
    /** Simple Voice Chat is connected. */
    public static volatile boolean connected;

    /** True when talking should read SVC's frames rather than the microphone itself. */
    public static boolean use(VoiceConfig c) {
        return installed && connected && c.useSimpleVoiceChat;
    }

    // Frames waiting for the reader; new ones are dropped while it is full.
    private static final BlockingQueue<short[]> FRAMES = new ArrayBlockingQueue<>(250);
    private static volatile boolean reading;

    /** Takes one frame of 48 kHz mono while a source is reading. */
    public static void push48k(short[] frame) {
        // Frames that arrive while no source is reading are dropped, so an old backlog never plays
        // at the start of the next capture.
        if (!reading || frame == null) return;
        // The queue keeps its own copy, because the caller may reuse its array for the next frame.
        FRAMES.offer(frame.clone());
    }

    /** A {@link Microphone.Source} that waits for the next frame and brings its rate down to 16 kHz. */
    static Microphone.Source source() {
        // Leftovers from an earlier source are cleared before reading is switched back on.
        FRAMES.clear();
        reading = true;
        return new Microphone.Source() {
            private volatile boolean open = true;
            private short[] frame;
            private int pos;
            // 48 kHz down to 16 kHz is a factor of three, done by averaging each group.
            private int phase;
            private int sum;

            @Override public int read(byte[] chunk) {
                int want = chunk.length / 2;
                int got = 0;
                // The 120 ms deadline covers the whole read, not each frame.
                long silenceAt = System.nanoTime() + 120_000_000L;
                while (got < want && open) {
                    if (frame == null || pos >= frame.length) {
                        try {
                            long wait = silenceAt - System.nanoTime();
                            frame = wait > 0 ? FRAMES.poll(wait, TimeUnit.NANOSECONDS) : null;
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            open = false;
                            break;
                        }
                        pos = 0;
                        if (frame == null) {
                            // No frame within 120 ms: fill the rest of the chunk with silence.
                            for (; got < want; got++) { chunk[2 * got] = 0; chunk[2 * got + 1] = 0; }
                            break;
                        }
                    }
                    // phase and sum carry over between frames and reads, so a group of three split
                    // across them still averages three samples; 300, 600, 900 give 600.
                    sum += frame[pos++];
                    if (++phase == 3) {
                        int s = sum / 3;
                        // Little-endian, low byte first, to match Microphone.FORMAT.
                        chunk[2 * got] = (byte) s;
                        chunk[2 * got + 1] = (byte) (s >> 8);
                        got++;
                        phase = 0;
                        sum = 0;
                    }
                }
                // -1 once stopped or interrupted, as Source.read promises.
                return open ? got * 2 : -1;
            }

            @Override public boolean running() { return open; }
            @Override public void stop() { open = false; reading = false; }
            @Override public void release() { open = false; reading = false; FRAMES.clear(); }
            @Override public boolean external() { return true; }
        };
    }
}
