package com.obbevio.blurt_core.voice;

import java.nio.ByteBuffer;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALUtil;

/** Microphone capture through OpenAL, for when javax.sound cannot open one. */
final class OpenAlMicrophone implements Microphone.Source {

    /** 100 ms, matching the javax.sound path, so the reader loop never learns the difference. */
    private static final int SAMPLES = 1600;

    private final long device;
    /**
     * 1600 samples × 2 bytes = 3200 bytes, in a direct buffer as LWJGL's native calls need.
     */
    private final ByteBuffer buffer = BufferUtils.createByteBuffer(SAMPLES * 2);
    private volatile boolean running = true;

    private OpenAlMicrophone(long device) {
        this.device = device;
    }

    static List<String> devices() {
        try {
            List<String> devices = ALUtil.getStringList(0, ALC11.ALC_CAPTURE_DEVICE_SPECIFIER);
            return devices == null ? List.of() : devices;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** On the default microphone. */
    static OpenAlMicrophone open() {
        return open("");
    }

    /** {@code null} means a device could not be opened. */
    static OpenAlMicrophone open(String name) {
        try {
            // 16-bit mono at 16 kHz, the format Whisper wants.
            long d = 0;
            // Only a name OpenAL itself lists is tried. Any other goes straight to the default.
            if (name != null && !name.isBlank() && devices().contains(name)) {
                // The last argument is the capture buffer in samples: one second at 16 kHz.
                d = ALC11.alcCaptureOpenDevice(name, 16000, AL10.AL_FORMAT_MONO16, 16000);
                if (d == 0) VoiceLog.LOG.warn("OpenAL microphone {} did not open, using the default", name);
            }
            if (d == 0) {
                // A null name opens the default capture device.
                d = ALC11.alcCaptureOpenDevice((CharSequence) null, 16000, AL10.AL_FORMAT_MONO16, 16000);
            }
            if (d == 0) return null;
            ALC11.alcCaptureStart(d);
            return new OpenAlMicrophone(d);
        } catch (Throwable t) {
            // No usable OpenAL.
            VoiceLog.LOG.warn("OpenAL capture unavailable: {}", t.toString());
            return null;
        }
    }

    @Override
    public int read(byte[] chunk) {
        while (running) {
            int ready = ALC10.alcGetInteger(device, ALC11.ALC_CAPTURE_SAMPLES);
            // Waits for a full 100 ms, so each read returns 3200 bytes unless chunk is shorter.
            if (ready >= SAMPLES) {
                buffer.clear();
                ALC11.alcCaptureSamples(device, buffer, SAMPLES);
                // A shorter chunk gets only its length, and the rest of these samples is lost.
                int n = Math.min(chunk.length, SAMPLES * 2);
                buffer.get(chunk, 0, n);
                return n;
            }
            try {
                // 20 ms between checks. Asleep, not spinning: this is the player's CPU.
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

    @Override public boolean running() { return running; }

    @Override
    public void stop() {
        // Unblocks a read() blocked in its sleep loop from another thread.
        running = false;
    }

    @Override
    public void release() {
        // Called after stop, from the reader thread, so no read is using the device.
        ALC11.alcCaptureStop(device);
        ALC11.alcCaptureCloseDevice(device);
    }
}
