package com.obbevio.blurt_core;

import com.obbevio.blurt_core.voice.Microphone;
import com.obbevio.blurt_core.voice.TinyModel;
import com.obbevio.blurt_core.voice.Voice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;

import standin.Host;

/**
 * Test helper: the stand-in game booted once for the test JVM, with a fresh config and the tiny
 * model in place of the default one, so nothing is downloaded.
 */
public final class Game {
    static {
        try {
            Path config = FabricLoader.getInstance().getConfigDir();
            Files.deleteIfExists(config.resolve("blurt_core.json"));
            TinyModel.write(config.resolve("blurt_core/models/ggml-small-q5_1.bin"));
            TinyModel.write(config.resolve("blurt_core/models/ggml-base-q5_1.bin"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.boot();
    }

    private Game() {}

    /** Runs the player actions; the lines they printed. */
    public static List<String> run(String... actions) {
        Host.take();
        for (String a : actions) Host.exec(a);
        return Host.take();
    }

    /** Ticks in real time until a printed line passes, or 15 s; every line printed meanwhile. */
    public static List<String> waitFor(Predicate<String> line) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 300 && seen.stream().noneMatch(line); i++) {
            Host.ticks(1, true);
            seen.addAll(Host.take());
        }
        return seen;
    }

    /** Ticks until no listener keeps the microphone open, so a test can use it alone. */
    public static void quiet() throws InterruptedException {
        for (int i = 0; i < 40 && (Voice.get().listening() || Microphone.isOpen()); i++) {
            Host.ticks(1, true);
        }
    }

    public static Voice voice() {
        return Voice.get();
    }
}
