package com.obbevio.blurt_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.blurt_core.Game;
import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.voice.VoiceConfig;
import com.obbevio.blurt_core.voice.WhisperModel;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings screen, through its own init and button presses. */
class MicrophoneScreenTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final VoiceConfig config = Game.voice().config();
    private MicrophoneScreen screen;

    @BeforeEach
    void open() throws InterruptedException {
        Game.quiet();
        screen = new MicrophoneScreen(null);
        mc.setScreen(screen);
    }

    @AfterEach
    void close() {
        mc.setScreen(null);
    }

    private Button button(String label) {
        return screen.buttons().stream().filter(b -> b.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label + " in " + screen.buttons()));
    }

    private List<Button> devices() {
        return screen.buttons().stream().filter(b -> b.toString().contains("x20") && b.toString().contains(" 300x")
                && !b.getMessage().getString().startsWith("Sensitivity")).toList();
    }

    private static String saved() throws IOException {
        return Files.readString(Platform.I.configDir().resolve("blurt_core.json"));
    }

    @Test
    void opensFromTheSettingsKeyAndFromModMenu() {
        mc.setScreen(null);
        Game.run("press key.blurt_core.settings", "press key.blurt_core.settings", "tick");
        var fromKey = mc.gui.screen();
        assertTrue(fromKey instanceof MicrophoneScreen);
        Game.run("tick", "modmenu");
        assertTrue(mc.gui.screen() instanceof MicrophoneScreen && mc.gui.screen() != fromKey);
        Game.run("click Done");
        assertSame(fromKey, mc.gui.screen());
        Game.run("esc");
        assertNull(mc.gui.screen());
    }

    @Test
    void theDeviceListFitsTheWindowHeight() {
        screen.init(mc, 427, 240);
        assertEquals(4, devices().size());
        assertTrue(devices().get(0).toString().endsWith("at 63,41 300x20"), devices().toString());
        screen.init(mc, 427, 400);
        assertEquals(6, devices().size());
        assertTrue(devices().get(0).toString().endsWith("at 63,99 300x20"), devices().toString());
    }

    @Test
    void thePageIsClampedWhenFewerPagesRemain() {
        screen.init(mc, 427, 150);
        assertEquals(2, devices().size());
        button(">").onPress();
        button(">").onPress();
        assertEquals("Stand-in microphone 4", devices().get(0).getMessage().getString());
        screen.init(mc, 427, 400);
        assertEquals("Stand-in dead microphone", devices().get(0).getMessage().getString());
        assertEquals(false, button(">").active);
    }

    @Test
    void eachSettingCycles() throws IOException {
        config.language = "ru";
        config.micSensitivity = "loudest";
        screen.init(mc, 427, 240);
        button("Language: Русский (beta)").onPress();
        assertEquals("en", config.language);
        assertTrue(config.languageChosen);
        button("Quality: high (190 MB)").onPress();
        assertEquals(WhisperModel.Size.BASE, Game.voice().model().size());
        button("Quality: standard (57 MB)").onPress();
        assertEquals(WhisperModel.Size.SMALL, Game.voice().model().size());
        button("Sensitivity: blurt_core.mic.sensitivity.loudest").onPress();
        button("Sensitivity: high").onPress();
        assertEquals("normal", config.micSensitivity);
        assertTrue(saved().contains("\"micSensitivity\": \"normal\""), saved());
    }

    @Test
    void aPickedDeviceIsSaved() throws IOException {
        button("Stand-in microphone 2").onPress();
        assertEquals("Stand-in microphone 2", config.microphone);
        assertTrue(saved().contains("\"microphone\": \"Stand-in microphone 2\""));
        button("» Stand-in microphone 2 «");
        button("System default").onPress();
        assertEquals("", config.microphone);
    }
}
