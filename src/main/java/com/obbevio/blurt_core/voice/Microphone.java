package com.obbevio.blurt_core.voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone access. The lines are 16 kHz, 16-bit, mono, little-endian because that is
 * exactly what whisper.cpp wants, so recording and recognition share one format.
 */
public final class Microphone {

    private Microphone() {}

    /** 16 kHz mono, 16-bit signed, little-endian: what whisper.cpp consumes directly. */
    public static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

    private static Source line;
    private static Thread reader;

    /** Current input level, 0..1, updated while capturing. For the on-screen meter only. */
    public static volatile float level;

    /** RMS level in decibels, from digital silence ({@value #SILENT_DB}) up to 0 at full scale.
     * Unlike {@link #level} this is not rescaled for the meter, so it can be compared to the
     * speech levels a {@link UtteranceGate} measures. */
    public static volatile float db = -90f;

    /** Where {@link #db} rests when nothing is recorded. */
    public static final float SILENT_DB = -90f;

    /** The microphone is providing exact digital silence rather than room noise. */
    public static volatile boolean deadSilent;

    /** Two full seconds of zeros in the 100 ms chunks we read (20 x 100 ms). */
    private static final int DEAD_CHUNKS = 20;

    /** Names of the audio input devices this JVM can see, for the settings picker. */
    public static List<String> devices() {
        List<String> names = new ArrayList<>();
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                // Several mixers can share one name. The list shows it once, and openLine takes
                // the first such mixer that supports the format.
                if (AudioSystem.getMixer(mi).isLineSupported(info) && !names.contains(mi.getName())) {
                    names.add(mi.getName());
                }
            } catch (IllegalArgumentException | SecurityException ignored) {
                // A mixer we cannot even describe is not a microphone we can use.
            }
        }
        // When javax.sound lists nothing, OpenAL may still hear one.
        if (names.isEmpty()) names.addAll(OpenAlMicrophone.devices());
        return names;
    }

    private static TargetDataLine openLine(String chosen) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
        // A null or blank choice goes straight to the system default, with no warning.
        if (chosen != null && !chosen.isBlank()) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (mi.getName().equals(chosen)) {
                    try {
                        Mixer mixer = AudioSystem.getMixer(mi);
                        if (!mixer.isLineSupported(info)) {
                            // Another mixer with the same name may still support the format.
                            continue;
                        }
                        return (TargetDataLine) mixer.getLine(info);
                    } catch (LineUnavailableException | IllegalArgumentException | SecurityException ignored) {
                        // Fall through to the system default below.
                        break;
                    }
                }
            }
            // Logged when the name matched no usable mixer, including when it matched none at all.
            VoiceLog.LOG.warn("Chosen microphone not available, using the system default: {}", chosen);
        }
        return (TargetDataLine) AudioSystem.getLine(info);
    }

    /**
     * A capture line as the reader loop sees it. javax.sound's {@link TargetDataLine} is one;
     * the OpenAL fallback and Simple Voice Chat's stream are others. Past this interface the
     * loop cannot tell them apart.
     */
    interface Source {
        /** Blocks for a while; returns bytes read, or -1 once the line has closed. */
        int read(byte[] chunk);
        boolean running();
        /** Unblocks a {@link #read} from elsewhere. */
        void stop();
        /** Frees the device after {@link #stop}, from the reader thread. */
        void release();

        /**
         * Whether the bytes come from a microphone stream (Simple Voice Chat) rather than the
         * hardware, where exact all-zero chunks are ordinary silence rather than a dead microphone.
         */
        default boolean external() { return false; }
    }

    /** True while a capture is running. */
    public static synchronized boolean isOpen() {
        return line != null;
    }

    /** Open and start the microphone, feeding PCM chunks to {@code sink} from a daemon thread. */
    public static synchronized boolean start(String device, BiConsumer<byte[], Integer> sink) {
        return start(device, sink, false);
    }

    /**
     * @param external true when the source is Simple Voice Chat's microphone stream rather than
     *     the hardware, so that zeroed packets are not treated as a microphone that has gone dead
     */
    public static synchronized boolean start(String device, BiConsumer<byte[], Integer> sink,
                                             boolean external) {
        // One capture at a time: an earlier one is stopped first.
        stop();
        Source source;
        if (external) {
            // SVC's mic stream, not the hardware.
            source = ExternalAudio.source();
            VoiceLog.LOG.info("Listening through Simple Voice Chat's microphone");
        } else {
            // Set -Dblurt_core.openalMic=true to skip javax.sound.
            boolean forceOpenAl = Boolean.getBoolean("blurt_core.openalMic");
            source = forceOpenAl ? null : openJava(device);
        }
        // ExternalAudio.source() never returns null, so only the hardware path reaches OpenAL.
        if (source == null) {
            // javax.sound cannot open a microphone here, or we were asked not to try. Try OpenAL.
            source = OpenAlMicrophone.open(device);
            if (source == null) return false;
            VoiceLog.LOG.info("Microphone opened through OpenAL");
        }
        line = source;

        // The reader holds its own reference, so stop() clearing line does not pull the source
        // away from it.
        Source src = source;
        deadSilent = false;
        reader = new Thread(() -> {
            try {
                // 16,000 samples/s × 2 bytes × 0.1 s = 3200 bytes.
                byte[] chunk = new byte[3200]; // 100 ms of audio
                // A microphone that never produces anything but zeros is not quiet; it is dead.
                // -1 disables the check entirely, for an external stream, where zeros are normal.
                int zeroChunks = src.external() ? -1 : 0;
                while (src.running()) {
                    int n = src.read(chunk);
                    if (n > 0) {
                        level = rms(chunk, n);
                        db = db(chunk, n);
                        if (zeroChunks >= 0) {
                            // One non-zero chunk turns the check off for the rest of the session.
                            // Only 20 zero chunks in a row from the start (2 s) set deadSilent.
                            zeroChunks = allZero(chunk, n) ? zeroChunks + 1 : -1;
                            deadSilent = zeroChunks >= DEAD_CHUNKS;
                        }
                        try {
                            // The same array is refilled by the next read, so a sink that keeps
                            // the data has to copy it.
                            sink.accept(chunk, n);
                        } catch (RuntimeException e) {
                            // Recognition is best-effort. Keep the stream flowing.
                            VoiceLog.LOG.warn("Speech recognizer failed on a chunk: {}", e.toString());
                        }
                    }
                }
            } finally {
                // The device is released only here, on the reader thread, once no read is in
                // progress.
                src.release();
                level = 0;
                db = SILENT_DB;
            }
        }, "blurt_core-mic");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /** The microphone as javax.sound sees it, or {@code null} when it cannot be opened. */
    private static Source openJava(String device) {
        TargetDataLine h = null;
        try {
            h = openLine(device);
            h.open(FORMAT);
            h.start();
            TargetDataLine l = h;
            return new Source() {
                @Override public int read(byte[] chunk) { return l.read(chunk, 0, chunk.length); }
                @Override public boolean running() { return l.isOpen(); }
                @Override public void stop() { l.stop(); l.close(); }
                @Override public void release() { l.close(); }
            };
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
            VoiceLog.LOG.warn("Could not open the microphone: {}", e.getMessage());
            if (h != null) h.close();
            return null;
        }
    }

    /** Stop the reader and release the device. Idempotent. */
    public static synchronized void stop() {
        if (line == null) return;
        // Unblocks the reader, which then leaves its loop and releases the source itself.
        line.stop();
        line = null;
        try {
            // Waits at most 300 ms. A reader still inside read() goes on to release its source on
            // its own.
            reader.join(300);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        reader = null;
        // Reset here too, because the reader's own reset may come later.
        level = 0;
        db = SILENT_DB;
        deadSilent = false;
    }

    /** True on any macOS JVM. */
    public static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    private static boolean allZero(byte[] pcm, int n) {
        for (int i = 0; i < n; i++) if (pcm[i] != 0) return false;
        return true;
    }

    /** RMS of little-endian signed 16-bit PCM, as dB full scale (0 = full scale).
     * Returns exactly {@link #SILENT_DB} for silence so it can be read as "no mic data". */
    static float db(byte[] pcm, int n) {
        double t = 0;
        int samples = n / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked. The high byte keeps its sign, so 0x00, 0x80 gives -32768.
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            t += s * (double) s;
        }
        // Math.max(1, samples) avoids dividing by zero when n < 2.
        double rms = Math.sqrt(t / Math.max(1, samples)) / 32768.0;
        // An RMS of half full scale gives about -6.0 dB. Anything quieter than -90 is held at -90.
        return rms <= 0 ? SILENT_DB : (float) Math.max(SILENT_DB, 20.0 * Math.log10(rms));
    }

    /** RMS of little-endian signed 16-bit PCM, scaled to 0..1 for drawing. */
    static float rms(byte[] pcm, int n) {
        double t = 0;
        int samples = n / 2;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            t += s * (double) s;
        }
        // An RMS of 3000 (about -20.8 dBFS) already fills the meter.
        return (float) Math.min(1.0, Math.sqrt(t / Math.max(1, samples)) / 3000.0);
    }
}
