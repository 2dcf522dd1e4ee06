/*
 * Writes the tiny model under the base model's file name and a 1.5 s speech WAV, runs
 * VoiceSelfTest.main on the folder, language, hint words, the WAV and the folder, and checks the
 * printed report.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceSelfTestTest {
    @Test
    void runsAWavAndAFolderThroughTheModel(@TempDir Path dir) throws Exception {
        TinyModel.write(dir.resolve("blurt_core/models/ggml-base-q5_1.bin"));
        Path wav = Speech.wav(dir.resolve("speech.wav"), 1.5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped for an autoflushing UTF-8 stream and restored in finally, so the
        // report can be read afterwards.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            VoiceSelfTest.main(new String[]{dir.toString(), "en", "zedada, lunina", wav.toString(), dir.toString()});
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text.contains("model ggml-base-q5_1.bin ready in"), text);
        assertTrue(text.contains("== speech.wav\n   "), text);
        // Only the report's shape is matched, since random weights decode to unpredictable text;
        // (?s) lets .* cross lines.
        assertTrue(text.matches("(?s).* s audio, +\\d+ ms: \".*\" \\| plain \".*\" (AGREE|DIFFER\\(dropped\\)).*"), text);
        assertTrue(text.contains("TOTAL hits ") && text.contains(" in 2 files"), text);
    }
}
