package com.obbevio.blurt_core.voice;

import io.github.givimad.whisperjni.WhisperContext;
import io.github.givimad.whisperjni.WhisperFullParams;
import io.github.givimad.whisperjni.WhisperJNI;
import io.github.givimad.whisperjni.WhisperSamplingStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the whisper.cpp model for command recognition: loads the native
 * library, downloads the model on first use (in the background, with
 * progress), and decodes one utterance at a time.
 *
 * <p>Failures leave the model not ready: download and load errors allow a
 * retry through {@link #prepare()} after a pause, a missing native library
 * marks voice recognition as unsupported.
 */
public final class WhisperModel {

    /** The available model sizes (multilingual ggml-*.bin variants). */
    public enum Size {
        BASE("base", 57, "q5_1"),
        SMALL("small", 190, "q5_1"),
        TURBO("large-v3-turbo", 547, "q5_0");

        /** The settings id and the model-file infix. */
        public final String id;
        /** Approximate quantized download size. */
        public final int megabytes;

        private final String quant;

        Size(String id, int megabytes, String quant) {
            this.id = id;
            this.megabytes = megabytes;
            this.quant = quant;
        }

        /**
         * The ggml model file name, used for the download and on disk.
         */
        public String file() {
            return "ggml-" + id + "-" + quant + ".bin";
        }

        /**
         * The size for a settings id; unknown ids mean {@link #BASE}.
         */
        public static Size of(String id) {
            // An unknown or null id matches no entry and falls back to BASE.
            for (Size candidate : values()) if (candidate.id.equals(id)) return candidate;
            return BASE;
        }
    }

    /**
     * Where the model is on its way.
     */
    public enum Phase {IDLE, DOWNLOADING, LOADING, READY, FAILED, UNSUPPORTED}

    /**
     * Retry pause after a failed download or load.
     */
    private static final long RETRY_MS = 30_000;

    private final Size size;
    private final Path configDir;
    private final boolean gpu;
    private volatile String baseUrl;

    private volatile Phase phase = Phase.IDLE;
    private volatile int percent;                        // download progress 0..100
    private volatile long downloadBytes = -1;            // -1 = unknown size
    private volatile long retryAt;                       // earliest retry after FAILED
    private final Object decodeLock = new Object();      // one native decode at a time
    private WhisperJNI whisper;                          // guarded by decodeLock
    private WhisperContext context;                      // guarded by decodeLock

    public WhisperModel(Path configDir, String baseUrl, Size size) {
        this(configDir, baseUrl, size, true);
    }

    /**
     * @param configDir where model files are cached
     * @param baseUrl   the ggml file location, with trailing slash
     * @param gpu       whether GPU acceleration may be used when the host has one
     */
    public WhisperModel(Path configDir, String baseUrl, Size size, boolean gpu) {
        this.gpu = gpu;
        this.size = size;
        this.configDir = configDir;
        this.baseUrl = baseUrl;
    }

    public Size size() {
        return size;
    }

    /**
     * Releases the whisper context and goes back to IDLE, so a later
     * {@link #prepare()} loads the model again.
     */
    public void free() {
        // Freeing under decodeLock waits for a running decode, so the context is never released
        // mid-call.
        synchronized (decodeLock) {
            if (context != null) {
                whisper.free(context);
                context = null;
            }
        }
        phase = Phase.IDLE; // so prepare() actually re-runs load()
    }

    public Phase phase() {
        return phase;
    }

    public boolean ready() {
        return phase == Phase.READY;
    }

    /**
     * Download progress 0..100.
     */
    public int percent() {
        return percent;
    }

    /**
     * Total bytes to download, or -1 while the size is unknown.
     */
    public long downloadBytes() {
        return downloadBytes;
    }

    /**
     * Starts the download/load in the background if it is not running yet.
     */
    public void prepare() {
        if (phase == Phase.READY || phase == Phase.DOWNLOADING || phase == Phase.LOADING || phase == Phase.UNSUPPORTED) {
            return;
        }
        // A FAILED model is retried only after retryAt; before that, prepare() does nothing.
        if (phase == Phase.FAILED && System.currentTimeMillis() < retryAt) {
            return;
        }
        // Setting LOADING here makes a second prepare() return before the thread has even started.
        phase = Phase.LOADING; // claim the load before the thread starts
        Thread t = new Thread(this::load, "blurt_core-model");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Synchronous load for tests and CLI tools; throws if the model does not become ready.
     */
    void loadNow() {
        load();
        if (phase != Phase.READY) throw new IllegalStateException("model not ready: " + phase);
    }

    private void load() {
        try {
            // Try the GPU library first; otherwise load the CPU one. One load at a time: two models
            // loading at once (a quality change during the first load) must not unpack and map the
            // native library together.
            synchronized (Gpu.class) {
                if (!Gpu.tryLoad(configDir, gpu)) {
                    Gpu.cpuLoaded = true;
                    WhisperJNI.loadLibrary();
                }
            }
            Path dir = modelsDir(configDir.resolve("blurt_core").resolve("models"));
            Files.createDirectories(dir);
            Path file = dir.resolve(size.file());
            if (!Files.exists(file)) {
                try {
                    download(baseUrl + size.file(), file);
                } catch (IOException | InterruptedException e) {
                    retryAt = System.currentTimeMillis() + RETRY_MS;
                    phase = Phase.FAILED;
                    VoiceLog.LOG.error("Could not download the speech model (retrying in 30 s): {}", e.toString());
                    return;
                }
            }
            // download() switched the phase to DOWNLOADING, so it is set back before the native
            // init.
            phase = Phase.LOADING;
            var jni = new WhisperJNI();
            var ctx = jni.init(file);
            // Both fields are published together under the lock, so decode() sees both or neither.
            // A context from an earlier load (free() ran during it, then prepare() again) is freed.
            synchronized (decodeLock) { if (context != null) whisper.free(context); whisper = jni; context = ctx; }
            // One decode of a second of silence warms the GPU up.
            if (Gpu.active()) {
                long t0 = System.nanoTime();
                // This runs before the phase is READY; decode() only checks context, which is
                // already set.
                decode(new byte[32000], "en", List.of());
                VoiceLog.LOG.info("GPU warmed up in {} ms", (System.nanoTime() - t0) / 1_000_000);
            }
            phase = Phase.READY;
            VoiceLog.LOG.info("Whisper model ready: {}", file);
        } catch (LinkageError e) {
            phase = Phase.UNSUPPORTED;
            VoiceLog.LOG.error("Voice recognition is not supported on this system: {}", e.toString());
        } catch (Throwable e) {
            retryAt = System.currentTimeMillis() + RETRY_MS;
            phase = Phase.FAILED;
            VoiceLog.LOG.error("Whisper could not start: {}", e.toString());
        }
    }

    /**
     * Decodes one utterance (16-bit LE mono 16 kHz PCM) into text with the
     * greedy decode at temperature 0. Blocks while another decode runs.
     */
    public String decode(byte[] pcm, String language, List<String> hint) {
        return decode(pcm, language, hint, 0f);
    }

    /**
     * Decodes one utterance into text; returns "" when the model is not
     * loaded or the decode fails.
     *
     * @param hint        the command phrases (may be empty), passed as the initial prompt
     * @param temperature the sampling temperature for this single pass
     */
    public String decode(byte[] pcm, String language, List<String> hint, float temperature) {
        int pad = 3200; // 200 ms of trailing zeros after the speech
        // pad counts samples, not bytes: 3200 samples at 16 kHz are 200 ms.
        float[] samples = new float[pcm.length / 2 + pad];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Little-endian: the low byte is masked, and the high byte keeps its sign through the
            // shift. For example, bytes 0x00, 0x80 give -32768, which scales to -1.0, and the
            // range is [-1, 1).
            short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            samples[i] = s / 32768f;
        }
        synchronized (decodeLock) {
            if (context == null) return "";
            var params = new Params(WhisperSamplingStrategy.GREEDY);
            // About 10 tokens per second of audio, plus slack.
            params.maxTokens = (int) (pcm.length / 32000.0 * 10) + 12;
            // One pass at the given temperature, no temperature fallback.
            params.temperature = temperature;
            params.temperatureInc = 0.0f;
            params.language = language;
            params.translate = false;   // keep the spoken language
            params.noTimestamps = true;
            params.singleSegment = true;
            params.noContext = true;
            params.printProgress = false;
            params.printRealtime = false;
            params.printTimestamps = false;
            params.printSpecial = false;
            params.suppressBlank = true;
            params.suppressNonSpeechTokens = true;
            if (!hint.isEmpty()) params.initialPrompt = String.join(", ", hint) + ".";
            // Shrink the encoder context to the padded audio length; turbo
            // keeps the full context.
            params.audioCtx = size == Size.TURBO ? 0 : Math.min(1500, samples.length * 50 / 16000 + 128);
            // Two cores are left free, clamped to 2..8 threads: 4 cores give 2 threads, and 16
            // cores give 8.
            params.nThreads = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors() - 2));
            // Any nonzero result from the native decode is reported as empty text.
            if (whisper.full(context, params, samples, samples.length) != 0) return "";
            var out = new StringBuilder();
            for (int i = 0; i < whisper.fullNSegments(context); i++) {
                out.append(whisper.fullGetSegmentText(context, i));
            }
            return out.toString().trim();
        }
    }

    /**
     * Full whisper parameters with an added token cap.
     */
    static final class Params extends WhisperFullParams {
        public int maxTokens;

        Params(WhisperSamplingStrategy strategy) {
            super(strategy);

        }
    }

    /**
     * On Windows, a models dir whose path has non-ASCII characters is
     * replaced by a writable plain-ASCII one.
     *
     * @return the natural dir when it is plain ASCII or not on Windows, else the first writable plain-ASCII fallback, else the natural dir.
     */
    static Path modelsDir(Path normal) {
        Path abs = normal.toAbsolutePath();
        if (plain(abs.toString())) return normal;
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return normal;
        }
        List<Path> candidates = new ArrayList<>();
        for (String env : new String[]{"PUBLIC", "ProgramData"}) {
            String v = System.getenv(env);
            if (v != null && !v.isBlank()) candidates.add(Path.of(v, "BlurtCore", "models"));
        }
        candidates.add(Path.of(System.getProperty("java.io.tmpdir"), "BlurtCore", "models"));
        if (abs.getRoot() != null) {
            candidates.add(abs.getRoot().resolve("BlurtCore").resolve("models"));
        }
        for (Path candidate : candidates) {
            // Fallbacks must themselves be plain ASCII, because environment values and the temp
            // dir may not be.
            if (!plain(candidate.toAbsolutePath().toString())) continue;
            try {
                Files.createDirectories(candidate);
                // A probe file checks that the dir is actually writable.
                Path probe = Files.createTempFile(candidate, "probe", ".tmp");
                Files.delete(probe);
                return candidate;
            } catch (IOException | RuntimeException e) {
                // Not usable; try the next candidate.
            }
        }
        // When no fallback is usable, the non-ASCII path is returned unchanged.
        return normal;
    }

    /** True when every character of the path is plain ASCII up to '~'. */
    private static boolean plain(String path) {
        // '~' is 0x7E, so DEL and every non-ASCII character count as not plain.
        for (int i = 0; i < path.length(); i++) if (path.charAt(i) > '~') return false;
        return true;
    }

    private void download(String url, Path file) throws IOException, InterruptedException {
        phase = Phase.DOWNLOADING;
        percent = 0;
        downloadBytes = -1;
        VoiceLog.LOG.info("Downloading the speech model from {}", url);
        var http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20)).build();
        HttpResponse<InputStream> res = http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            res.body().close();   // releases the connection of the unread answer
            throw new IOException("HTTP " + res.statusCode());
        }
        long total = res.headers().firstValueAsLong("Content-Length").orElse(-1);
        downloadBytes = total;
        // The body goes to a ".part" sibling and is moved into place only when complete. load()
        // treats any existing model file as finished, so a cut-off download must never sit at that
        // path.
        Path part = file.resolveSibling(file.getFileName() + ".part");
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                // Progress is only updated when Content-Length was given; otherwise percent stays
                // 0.
                if (total > 0) percent = (int) (done * 100 / total);
            }
            // A short body is only detectable when the total is known.
            if (total > 0 && done != total) throw new IOException("download cut off at " + done + " of " + total + " bytes");
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
