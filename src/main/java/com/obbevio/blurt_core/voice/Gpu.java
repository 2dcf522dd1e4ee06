package com.obbevio.blurt_core.voice;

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
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Speech recognition that runs on an NVIDIA card instead of the player's processor.
 *
 * <p>The libraries are downloaded on demand, from whisper.cpp's GitHub releases and from
 * NVIDIA's published CUDA redistributables, and pinned by SHA-256. The download is about
 * {@value #DOWNLOAD_MB} MB.
 */
public final class Gpu {

    private Gpu() {}

    /** What the GPU path looks like right now, for the slash command and the screen. */
    public enum State {
        /** Not Windows, or no NVIDIA driver: there is nothing to accelerate on. */
        UNAVAILABLE,
        /** Not downloaded. */
        NOT_INSTALLED,
        /** Downloading right now. */
        DOWNLOADING,
        /** Downloaded, but a restart is needed before the GPU libraries can load. */
        RESTART,
        /** Loaded and transcribing on the card. */
        ACTIVE,
        /** The libraries could not be loaded on this run. */
        FAILED_TO_START,
        /** The download failed. */
        DOWNLOAD_FAILED,
        /** Downloaded and switched off in the config. */
        OFF
    }

    /** One archive of the download and what has to come out of it. */
    private record Archive(String url, String sha256, long size, List<String> files) {}

    // Pinned by hand: a released asset must never change under us.
    // whisper-cublas is from whisper.cpp v1.7.6. The two libcublas files are NVIDIA's own redistributable.
    private static final List<Archive> ARCHIVES = List.of(
            new Archive(
                    "https://github.com/ggml-org/whisper.cpp/releases/download/v1.7.6/whisper-cublas-11.8.0-bin-x64.zip",
                    "d42f531781627f8cdceffc18fa03414ae90d1748a5c3f103ada64c991dd7f828",
                    44_528_462L,
                    List.of(
                            "cudart64_110.dll",
                            "ggml-base.dll",
                            "ggml-cpu.dll",
                            "ggml-cuda.dll",
                            "ggml.dll",
                            "whisper.dll")),
            new Archive(
                    "https://developer.download.nvidia.com/compute/cuda/redist/libcublas/windows-x86_64/"
                            + "libcublas-windows-x86_64-11.11.3.6-archive.zip",
                    "67b0934a6359e4ee26fff823c356021589d392c4fd49ca12624f570edc08e2b9",
                    420_850_025L,
                    List.of("cublas64_11.dll", "cublasLt64_11.dll")));

    /** Ours. Shipped inside the jar and written out at install time. */
    private static final String GLUE = "whisper-jni.dll";

    /** What the download costs in bandwidth and disk. */
    public static final int DOWNLOAD_MB = 443;

    /**
     * tryLoad loads in this order: CUDA runtime and cuBLAS, then ggml and whisper, then the glue
     * last. installed() also needs every entry here, the glue included.
     */
    private static final List<String> LIBRARIES = List.of(
            "cudart64_110.dll", "cublasLt64_11.dll", "cublas64_11.dll",
            "ggml-base.dll", "ggml-cpu.dll", "ggml-cuda.dll", "ggml.dll", "whisper.dll",
            "whisper-jni.dll");

    private static volatile boolean active;
    static volatile boolean cpuLoaded;
    private static volatile boolean startFailed;
    private static volatile boolean downloading;
    private static volatile boolean downloadFailed;
    private static volatile int percent;

    public static boolean active() {
        return active;
    }

    public static int percent() {
        return percent;
    }

    public static Path dir(Path configDir) {
        return configDir.resolve("blurt_core").resolve("gpu");
    }

    /** Windows with an NVIDIA card. Checked by its driver, not its Java name. */
    public static boolean available() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return false;
        }
        String root = System.getenv("SystemRoot");
        return root != null && Files.isRegularFile(Path.of(root, "System32", "nvcuda.dll"));
    }

    public static boolean installed(Path configDir) {
        Path dir = dir(configDir);
        // Every file must be present. An install that stops early leaves the glue unwritten, so it
        // never counts as installed.
        return LIBRARIES.stream().allMatch(l -> Files.isRegularFile(dir.resolve(l)));
    }

    /** Where the GPU path stands, without changing anything. */
    public static State state(Path configDir, boolean wanted) {
        // ACTIVE is checked first, and only while wanted: switched off, the loaded libraries stay
        // until a restart but the switch reads OFF, so a click can turn it on again. A download only
        // starts when available() is true, so DOWNLOADING before UNAVAILABLE changes nothing in
        // practice.
        if (active && wanted) return State.ACTIVE;
        if (downloading) return State.DOWNLOADING;
        if (!available()) return State.UNAVAILABLE;
        // A failed download is reported only while files are still missing.
        if (!installed(configDir)) return downloadFailed ? State.DOWNLOAD_FAILED : State.NOT_INSTALLED;
        if (!wanted) return State.OFF;
        if (startFailed) return State.FAILED_TO_START;
        // Installed, wanted and not failed, yet not active: the libraries were not loaded on this
        // run.
        return State.RESTART;
    }

    /** Loads the GPU libraries if they are wanted, installed and the CPU ones are not loaded yet. */
    static synchronized boolean tryLoad(Path configDir, boolean wanted) {
        if (active) return true;
        // Once the CPU libraries are loaded, the GPU ones are not tried on this run, and state()
        // reports RESTART.
        if (!wanted || cpuLoaded || !available() || !installed(configDir)) return false;
        Path dir = dir(configDir);
        try {
            // Dependencies first, so each library finds the ones it links against.
            for (String lib : LIBRARIES) {
                // System.load takes an absolute path only.
                System.load(dir.resolve(lib).toAbsolutePath().toString());
            }
        } catch (LinkageError e) {
            // Stays set for the rest of the run, so state() reports FAILED_TO_START.
            startFailed = true;
            VoiceLog.LOG.warn("GPU speech recognition could not start, using the CPU: {}", e.toString());
            return false;
        }
        active = true;
        VoiceLog.LOG.info("Speech recognition runs on the graphics card (CUDA)");
        return true;
    }

    /** Download everything in the background. {@code done} runs on the download thread. */
    public static synchronized void download(Path configDir, Runnable done) {
        // A second call during a download is ignored, and its done is never run.
        if (downloading || !available()) return;
        downloading = true;
        downloadFailed = false;
        percent = 0;
        Thread t = new Thread(() -> {
            try {
                install(configDir);
                VoiceLog.LOG.info("GPU speech recognition downloaded into {}", dir(configDir));
            } catch (Exception e) {
                downloadFailed = true;
                VoiceLog.LOG.error("GPU download failed: {}", e.toString());
            } finally {
                // Cleared before done runs, so done sees the final state.
                downloading = false;
                done.run();
            }
        }, "blurt_core-gpu-download");
        // Daemon, so an unfinished download does not keep the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static void install(Path configDir) throws Exception {
        Path dir = dir(configDir);
        Path tmp = dir.resolve(".download");
        Files.createDirectories(tmp);

        // Redirects are followed because GitHub release downloads answer with one.
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();

        // total is 44,528,462 + 420,850,025 = 465,378,487 bytes, so one bar covers both archives.
        long total = ARCHIVES.stream().mapToLong(Archive::size).sum();
        long before = 0;
        for (int i = 0; i < ARCHIVES.size(); i++) {
            Archive a = ARCHIVES.get(i);
            Path zip = tmp.resolve("part" + i + ".zip");
            fetch(http, a, zip, before, total);
            // Advances by the pinned size, not by the bytes received.
            before += a.size();

            try (ZipFile z = new ZipFile(zip.toFile())) {
                for (String name : a.files()) {
                    ZipEntry entry = find(z, name);
                    if (entry == null) {
                        throw new IOException(name + " is not in " + a.url());
                    }
                    // Written beside the target as .part, then moved into place.
                    Path part = dir.resolve(name + ".part");
                    try (InputStream in = z.getInputStream(entry)) {
                        Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Whole file in, or not at all: a half-written DLL looks installed.
                    Files.move(part, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Each archive is deleted once extracted, so at most one sits on disk.
            Files.deleteIfExists(zip);
        }

        // The glue goes in last. Since installed() needs it, the install counts only once
        // everything before it has succeeded.
        try (InputStream in = Gpu.class.getResourceAsStream("/blurt_core/gpu/" + GLUE)) {
            if (in == null) {
                throw new IOException("the GPU glue is missing from the mod");
            }
            Files.copy(in, dir.resolve(GLUE), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.deleteIfExists(tmp);
        // 100 is set only here. fetch stops at 99, so 100 means extraction is finished too.
        percent = 100;
    }

    private static void fetch(HttpClient http, Archive a, Path to, long before, long total)
            throws Exception {
        HttpResponse<InputStream> res = http.send(
                HttpRequest.newBuilder(URI.create(a.url())).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        // Only a 200 response is accepted.
        if (res.statusCode() != 200) {
            res.body().close();   // releases the connection of the unread answer
            throw new IOException("HTTP " + res.statusCode() + " for " + a.url());
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long done = 0;
        try (InputStream in = res.body();
             OutputStream out = Files.newOutputStream(to)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                done += n;
                // Capped at 99 until extraction is done. With the first archive fully fetched,
                // 44,528,462 × 100 / 465,378,487 gives 9.
                percent = (int) Math.min(99, (before + done) * 100 / total);
            }
        }
        String got = HexFormat.of().formatHex(sha.digest());
        // HexFormat.of() writes lowercase; comparing without case also accepts a pin written in
        // uppercase.
        if (!got.equalsIgnoreCase(a.sha256())) {
            // A file with the wrong hash is removed, so it is never extracted.
            Files.deleteIfExists(to);
            throw new IOException("checksum mismatch for " + a.url() + " (" + got + ")");
        }
    }

    /** A file may sit at the archive root or inside a folder; take both. */
    private static ZipEntry find(ZipFile z, String name) {
        Enumeration<? extends ZipEntry> e = z.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            // Backslash separators are turned into slashes before matching.
            String n = entry.getName().replace('\\', '/');
            // "bin/ggml.dll" matches ggml.dll, "xggml.dll" does not. The first match wins.
            if (n.equals(name) || n.endsWith("/" + name)) {
                return entry;
            }
        }
        return null;
    }
}
