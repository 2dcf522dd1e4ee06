/*
 * Serves TinyModel bytes from an HttpServer on the loopback address, where /ok/ gives the whole
 * model, /cut/ half of it before failing and any other path a 404, and counts every request. Each
 * case builds a WhisperModel pointing at one folder, calls prepare, waits in settle for download
 * and load to finish, then checks the phase, the file and decode.
 */
package com.obbevio.blurt_core.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model's download, load and decode against a server on this machine. */
class WhisperModelTest {
    @TempDir
    Path dir;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private byte[] model;

    @BeforeEach
    void serve() throws IOException {
        model = TinyModel.bytes();
        // Port 0 asks the system for a free port, which model() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/cut/")) {
                // Half the body, then the connection drops.
                exchange.sendResponseHeaders(200, model.length);
                out.write(model, 0, model.length / 2);
                out.flush();
                throw new IOException("cut short");
            }
            if (path.startsWith("/ok/")) {
                exchange.sendResponseHeaders(200, model.length);
                out.write(model);
            } else {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            out.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private WhisperModel model(String folder) {
        return new WhisperModel(dir, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder + "/",
                WhisperModel.Size.BASE, false);
    }

    private static void settle(WhisperModel m) throws InterruptedException {
        // Gives up after about 10 s (200 rounds of 50 ms), so a stuck phase fails the asserts
        // rather than hanging the run.
        for (int i = 0; i < 200 && (m.phase() == WhisperModel.Phase.LOADING || m.phase() == WhisperModel.Phase.DOWNLOADING); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void downloadsLoadsAndDecodes() throws InterruptedException {
        WhisperModel m = model("ok");
        m.prepare();
        settle(m);
        assertEquals(WhisperModel.Phase.READY, m.phase());
        assertEquals(100, m.percent());
        assertEquals(model.length, m.downloadBytes());
        // Size.BASE is stored as ggml-base-q5_1.bin under blurt_core/models inside the given
        // folder.
        assertTrue(Files.exists(dir.resolve("blurt_core/models/ggml-base-q5_1.bin")));
        assertFalse(m.decode(Speech.pcm(2), "en", List.of()).isBlank());
        m.free();
        assertEquals(WhisperModel.Phase.IDLE, m.phase());
        // After free the model is idle and decode gives an empty string instead of loading again.
        assertEquals("", m.decode(Speech.pcm(2), "en", List.of()));
    }

    @Test
    void aFailedDownloadLeavesNoFileAndWaitsBeforeRetrying() throws InterruptedException {
        for (String folder : List.of("missing", "cut")) {
            WhisperModel m = model(folder);
            m.prepare();
            settle(m);
            assertEquals(WhisperModel.Phase.FAILED, m.phase(), folder);
            assertFalse(Files.exists(dir.resolve("blurt_core/models/ggml-base-q5_1.bin")), folder);
            int before = requests.get();
            m.prepare();
            settle(m);
            // An unchanged request count shows that a second prepare right after a failure does
            // not contact the server.
            assertEquals(before, requests.get(), folder);
        }
    }
}
