package com.obbevio.blurt_core.voice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Test helper: voiced, speech-like audio (16 kHz 16-bit mono little-endian) and WAV files of it. */
public final class Speech {
    private Speech() {}

    /** A 150 Hz voice with harmonics and a syllable rhythm, always well above room noise. */
    public static byte[] pcm(double seconds) {
        int n = (int) (seconds * 16000);
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            double t = i / 16000.0;
            double voice = Math.sin(2 * Math.PI * 150 * t) + 0.5 * Math.sin(2 * Math.PI * 300 * t)
                    + 0.3 * Math.sin(2 * Math.PI * 450 * t + 1);
            short s = (short) (voice * 4000 * (0.6 + 0.4 * Math.abs(Math.sin(2 * Math.PI * 2 * t))));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Speech of the given length as a WAV file, with half a second of silence after it. */
    public static Path wav(Path file, double seconds) throws IOException {
        byte[] speech = pcm(seconds);
        byte[] all = new byte[speech.length + 16000];
        System.arraycopy(speech, 0, all, 0, speech.length);
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(all), Microphone.FORMAT, all.length / 2)) {
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, file.toFile());
        }
        return file;
    }
}
