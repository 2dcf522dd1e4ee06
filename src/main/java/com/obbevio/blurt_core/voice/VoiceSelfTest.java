package com.obbevio.blurt_core.voice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Manual recognition test on recordings: every WAV (16 kHz 16-bit mono) is
 * run through the utterance gate and then the Whisper model.
 *
 * <pre>
 *   VoiceSelfTest &lt;configDir&gt; &lt;lang&gt; &lt;phrases,comma,separated&gt; &lt;wav|folder&gt;...
 * </pre>
 *
 * {@code blurt_core.model} selects base | small | large-v3-turbo (default base),
 * {@code blurt_core.gpu} allows GPU acceleration.
 *
 * <p>Each utterance is decoded twice: once with the command phrases as
 * recognition hint, once without. Phrases are only matched when
 * {@link Voice#junk} finds nothing and {@link Voice#agree} accepts both texts.
 */
public final class VoiceSelfTest {

    private VoiceSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: VoiceSelfTest <configDir> <lang> <phrases,comma,separated> <wav|folder>...");
            System.exit(2);
        }
        String lang = VoiceLanguage.of(args[1]).code();
        var model = new WhisperModel(Path.of(args[0]), VoiceConfig.DEFAULT_MODEL_BASE,
                WhisperModel.Size.of(System.getProperty("blurt_core.model", "base")), Boolean.getBoolean("blurt_core.gpu"));
        long t0 = System.nanoTime();
        model.loadNow();
        System.out.printf("model %s ready in %d ms%n", model.size().file(), (System.nanoTime() - t0) / 1_000_000);

        // The command phrases, capped to 30, serve as the recognition hint.
        List<String> phrases = args[2].isBlank() ? List.of() : Arrays.stream(args[2].split(",")).map(String::trim).toList();
        List<String> hint = phrases.stream().limit(Voice.MAX_HINT).toList();
        List<File> files = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            File f = new File(args[i]);
            if (f.isDirectory()) {
                try (Stream<Path> stream = Files.list(f.toPath())) {
                    // Only names ending in lowercase ".wav" are taken, sorted so runs process
                    // files in a repeatable order.
                    stream.filter(p -> p.toString().endsWith(".wav")).sorted().forEach(p -> files.add(p.toFile()));
                }
            } else {
                files.add(f);
            }
        }

        int hits = 0;
        long decodeMs = 0;
        for (File wav : files) {
            List<byte[]> sentences = new ArrayList<>();
            // Only the final piece of each utterance is kept; partial pieces are ignored.
            UtteranceGate gate = new UtteranceGate((utterance, last) -> {
                if (last) sentences.add(utterance);
            });
            try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
                AudioFormat f = in.getFormat();
                if (f.getSampleRate() != 16000 || f.getChannels() != 1 || f.getSampleSizeInBits() != 16) {
                    throw new IllegalArgumentException(wav + " must be 16 kHz 16-bit mono, is " + f);
                }
                // 3200 bytes are 1600 samples, which is 100 ms of 16 kHz 16-bit mono audio.
                byte[] chunk = new byte[3200];
                int n;
                while ((n = in.readNBytes(chunk, 0, chunk.length)) > 0) gate.feed(chunk, n);
                byte[] silence = new byte[3200];
                // Ten silent chunks add one second of zeros, so the gate can close an utterance
                // that runs to the end of the file.
                for (int k = 0; k < 10; k++) gate.feed(silence, silence.length);
                gate.flush();
            }
            System.out.printf("== %s%n", wav.getName());
            for (byte[] pcm : sentences) {
                // 8000 bytes are 4000 samples, which is 0.25 s.
                if (pcm.length < 8000) { // shorter than 0.25 s
                    System.out.println("   (too short, skipped)");
                    continue;
                }
                long decodeStart = System.nanoTime();
                String raw = model.decode(pcm, lang, hint);
                String text = Voice.collapse(raw);
                long ms = (System.nanoTime() - decodeStart) / 1_000_000;
                decodeMs += ms;
                // Cross-check against a decode without hint; sampled at 0.5
                // when there are no phrases to hint with.
                String junk = Voice.junk(text, hint, lang, pcm.length / 32000.0);
                String plain = Voice.collapse(model.decode(pcm, lang, List.of(), hint.isEmpty() ? Voice.CHECK_TEMPERATURE : 0.0f));
                boolean agree = Voice.agree(text, plain, Locale.forLanguageTag(lang), hint);
                // Matching uses the full phrase list, while the hint carries only the first 30
                // phrases.
                List<String> said = junk == null && agree ? Match.saidOf(phrases, new Utterance(text, lang)) : List.of();
                hits += said.size();
                System.out.printf("   %4.1f s audio, %4d ms: \"%s\" | plain \"%s\" %s%s -> %s%n",
                        pcm.length / 32000.0, ms, text, plain, agree ? "AGREE" : "DIFFER(dropped)",
                        junk == null ? "" : " [ignored: " + junk + "]", said);
            }
            if (sentences.isEmpty()) System.out.println("   (nothing heard)");
        }
        System.out.printf("TOTAL hits %d in %d files, decoding %d ms%n", hits, files.size(), decodeMs);
    }
}
