package com.obbevio.blurt_core.voice;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: writes a tiny whisper model in the legacy ggml format (random weights, a vocabulary
 * of short letter words), small enough to load and decode in well under a second.
 * {@code main(path)} writes it for a by-hand try.
 *
 * <p>The text context is 24 positions, not whisper's 448: whisper.cpp decodes at most half the
 * text context less four tokens, and whisper-jni 1.7.1 does not pass WhisperModel.Params.maxTokens
 * on, so the small context keeps the random-weight decode to a few words a sentence.
 */
public final class TinyModel {
    private static final int S = 16;
    private static final int VOCAB = 51865;
    private long seed;

    private TinyModel() {}

    public static void main(String[] args) throws IOException {
        write(Path.of(args[0]));
    }

    /** The model's bytes at path (parents created). */
    public static Path write(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            new TinyModel().model(out);
        }
        return path;
    }

    /** The model as bytes. */
    public static byte[] bytes() throws IOException {
        var buf = new java.io.ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buf)) {
            new TinyModel().model(out);
        }
        return buf.toByteArray();
    }

    private void model(DataOutputStream out) throws IOException {
        for (int v : new int[]{0x67676d6c, VOCAB, 1500, S, 2, 1, 24, S, 2, 1, 80, 1}) i32(out, v);
        // Mel filters: 80 triangles over 201 frequency bins.
        i32(out, 80);
        i32(out, 201);
        for (int m = 0; m < 80; m++) {
            for (int f = 0; f < 201; f++) {
                float c = 2.5f * m + 2;
                f32(out, Math.max(0f, 1f - Math.abs(f - c) / 3f));
            }
        }
        // Vocabulary: bytes in GPT-2 order, then words of letters with a leading space.
        i32(out, 50257);
        for (int id = 0; id < 50257; id++) {
            String token = id < 256 ? byteToken(id) : " " + word(id);
            byte[] b = token.getBytes(StandardCharsets.US_ASCII);
            i32(out, b.length);
            out.write(b);
        }
        tensor(out, "encoder.positional_embedding", false, S, 1500);
        tensor(out, "encoder.conv1.weight", true, 3, 80, S);
        tensor(out, "encoder.conv1.bias", false, 1, S);
        tensor(out, "encoder.conv2.weight", true, 3, S, S);
        tensor(out, "encoder.conv2.bias", false, 1, S);
        block(out, "encoder.blocks.0.", false);
        tensor(out, "encoder.ln_post.weight", false, S);
        tensor(out, "encoder.ln_post.bias", false, S);
        tensor(out, "decoder.positional_embedding", false, S, 24);
        tensor(out, "decoder.token_embedding.weight", true, S, VOCAB);
        block(out, "decoder.blocks.0.", true);
        tensor(out, "decoder.ln.weight", false, S);
        tensor(out, "decoder.ln.bias", false, S);
    }

    private void block(DataOutputStream out, String p, boolean cross) throws IOException {
        attention(out, p + "attn");
        if (cross) attention(out, p + "cross_attn");
        tensor(out, p + "mlp.0.weight", true, S, 4 * S);
        tensor(out, p + "mlp.0.bias", false, 4 * S);
        tensor(out, p + "mlp.2.weight", true, 4 * S, S);
        tensor(out, p + "mlp.2.bias", false, S);
        tensor(out, p + "mlp_ln.weight", false, S);
        tensor(out, p + "mlp_ln.bias", false, S);
    }

    private void attention(DataOutputStream out, String p) throws IOException {
        for (String w : new String[]{"query", "key", "value", "out"}) {
            tensor(out, p + "." + w + ".weight", true, S, S);
            if (!w.equals("key")) tensor(out, p + "." + w + ".bias", false, S);
        }
        tensor(out, p + "_ln.weight", false, S);
        tensor(out, p + "_ln.bias", false, S);
    }

    /** dims in ggml order; f16 for weight matrices, f32 otherwise; layer-norm weights are 1. */
    private void tensor(DataOutputStream out, String name, boolean f16, int... dims) throws IOException {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        i32(out, dims.length);
        i32(out, n.length);
        i32(out, f16 ? 1 : 0);
        long count = 1;
        for (int d : dims) {
            i32(out, d);
            count *= d;
        }
        out.write(n);
        boolean norm = name.endsWith("ln.weight") || name.endsWith("ln_post.weight");
        seed = name.hashCode();
        for (long i = 0; i < count; i++) {
            float v = norm ? 1f : next();
            if (f16) {
                short h = half(v);
                out.write(h & 0xFF);
                out.write((h >> 8) & 0xFF);
            } else {
                f32(out, v);
            }
        }
    }

    /** A multiple of 1/1024 in ±0.125, exact in f16. */
    private float next() {
        seed = seed * 6364136223846793005L + 1442695040888963407L;
        return ((int) ((seed >>> 33) % 257) - 128) / 1024f;
    }

    private static short half(float f) {
        if (f == 0) return 0;
        int b = Float.floatToIntBits(f);
        int exp = ((b >>> 23) & 0xFF) - 127 + 15;
        return (short) (((b >>> 16) & 0x8000) | (exp << 10) | ((b >>> 13) & 0x3FF));
    }

    /** GPT-2 order: printable bytes first, then the rest; printable ASCII (space too) as itself. */
    private static String byteToken(int id) {
        int b = id < 94 ? id + 33 : id < 106 ? id - 94 + 161 : id < 188 ? id - 106 + 174 : 0;
        for (int rest = id - 188, c = 0; id >= 188; c++) {
            if ((c < 33 || c > 126) && (c < 161 || c > 172) && (c < 174) && rest-- == 0) {
                b = c;
                break;
            }
        }
        return b >= 32 && b <= 126 ? String.valueOf((char) b) : String.format("<0x%02X>", b);
    }

    private static String word(int id) {
        String consonants = "bdfgklmnprstvz";
        String vowels = "aeiou";
        StringBuilder w = new StringBuilder();
        for (int n = id; w.length() < 4 || n > 0; n /= 70) {
            w.append(consonants.charAt(n % 14)).append(vowels.charAt((n / 14) % 5));
            if (w.length() >= 8) break;
        }
        return w.toString();
    }

    private static void i32(OutputStream out, int v) throws IOException {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    private static void f32(OutputStream out, float v) throws IOException {
        i32(out, Float.floatToIntBits(v));
    }
}
