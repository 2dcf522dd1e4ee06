/*
 * Client setup and per-tick voice driving. init loads the voice config, starts Voice with it, and
 * registers two keys, the settings screen, a tick handler, a world-leave hook, a HUD layer and the
 * TestListen receiver. On each tick the handler opens settings on a key click, keeps the voice
 * language following the game's until the user picks one, passes push-to-talk into Voice and ticks
 * it. The HUD reads Voice and Microphone each frame to draw one status line. The test field is
 * shared by the packet handler and world leave, and both close it through stopTest.
 */
package com.obbevio.blurt_core.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.blurt_core.BlurtCore;
import com.obbevio.blurt_core.Packets;
import com.obbevio.blurt_core.platform.ClientPlatform;
import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.voice.Match;
import com.obbevio.blurt_core.voice.Microphone;
import com.obbevio.blurt_core.voice.Voice;
import com.obbevio.blurt_core.voice.VoiceConfig;
import com.obbevio.blurt_core.voice.VoiceLanguage;
import com.obbevio.blurt_core.voice.WhisperModel;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Client runtime: the push-to-talk key, the voice tick, and the HUD. */
public final class BlurtCoreClient {
    private static KeyMapping pushToTalk;
    private static KeyMapping settings;
    private static Voice.Listener test;
    private static KeyMapping.Category category;

    private BlurtCoreClient() {}

    public static void init() {
        ClientPlatform c = ClientPlatform.I;

        // The config is loaded first because Voice.init takes it.
        VoiceConfig config = VoiceConfig.load(Platform.I.configDir());
        Voice.init(Platform.I.configDir(), config);

        pushToTalk = key("key.blurt_core.push_to_talk", 5);
        c.registerKey(pushToTalk);
        settings = key("key.blurt_core.settings", 13);
        c.registerKey(settings);
        c.settingsScreen(MicrophoneScreen::new);

        c.onClientTickEnd(() -> {
            Minecraft mc = Minecraft.getInstance();
            // The loop drains every queued click, but the screen opens only when no screen is up,
            // so clicks made while a menu is open are dropped.
            while (settings.consumeClick()) {
                if (noScreen(mc)) {
                    ClientCompat.openScreen(mc, new MicrophoneScreen(null));
                }
            }

            Voice v = Voice.get();
            followGameLanguage(mc, v.config());
            // Push-to-talk counts as released while any screen is open, so holding the key in chat
            // or a menu records nothing.
            v.setPushToTalk(pushToTalk.isDown() && noScreen(mc));
            v.tick();

            if (v.takeSlowHint()) {
                message(Component.translatable("blurt_core.chat.slow",
                        Component.keybind("key.blurt_core.settings")));
            }
        });
        // Leaving a world closes the test listener so it does not carry over into the next world.
        c.onWorldLeave(BlurtCoreClient::stopTest);

        c.hudLayer(BlurtCore.id("recording"), BlurtCoreClient::hud);
        c.receivePacket(Packets.TestListen.TYPE, BlurtCoreClient::onTest);
    }

    private static void followGameLanguage(Minecraft mc, VoiceConfig c) {
        // Does nothing once the user has chosen a language, or while options are not yet
        // available.
        if (c.languageChosen || mc.options == null || mc.options.languageCode == null) {
            return;
        }
        // For example, "de_de" gives "de". If no VoiceLanguage has code "de", the language falls
        // back to "en". The config is saved only when the value changes, not on every tick.
        String game = mc.options.languageCode.split("_")[0];
        String lang = VoiceLanguage.ALL.stream().anyMatch(l -> l.code().equals(game)) ? game : "en";
        if (!lang.equals(c.language)) {
            c.language = lang;
            c.save();
        }
    }

    // — Operator test harness ——————————————————————————————————————————

    private static void onTest(Packets.TestListen p) {
        // Every packet first closes any running test, so an "off" packet only stops the test.
        stopTest();
        if (!p.on()) {
            return;
        }
        // For example, "yes, no,,maybe" becomes [yes, no, maybe]: entries are trimmed and empty
        // ones are dropped.
        List<String> words = Arrays.stream(p.words().split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
        // Each utterance is echoed to chat, together with the target words that Match.saidOf finds
        // in it.
        test = Voice.get().listen("blurt_core", p.language(), words, Voice.Mode.OPEN, u -> {
            List<String> said = Match.saidOf(words, u);
            message(Component.literal("§7[Blurt Core] §fheard: \"" + u.text() + "\""
                    + (said.isEmpty() ? "" : "  §a✔ said: " + said)));
        });
        message(Component.literal("§7[Blurt Core] §flistening (" + p.language() + ") for: " + words));
    }

    private static void stopTest() {
        if (test != null) {
            test.close();
            test = null;
        }
    }

    // — HUD ——————————————————————————————————————————————————————————————————

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        Voice v = Voice.get();
        String line = status(v);

        if (line == null) {
            return;
        }
        Font font = mc.font;
        // The line is right-aligned, with a 6-pixel margin from the edge and from the top.
        int x = mc.getWindow().getGuiScaledWidth() - font.width(line) - 6;
        g.text(font, line, x, 6, 0xFFFFFFFF, true);
    }

    private static String status(Voice v) {
        WhisperModel m = v.model();
        // The checks run in order: while listening, a dead-silent warning takes the place of the
        // level bars. Without listeners nothing is shown. Otherwise the model phase picks the
        // line.
        if (v.listening()) {
            if (Microphone.deadSilent) {
                return "§c● §f" + Component.translatable(
                        Microphone.mac()
                                ? "blurt_core.hud.silent_mac" : "blurt_core.hud.silent").getString();
            }
            String rec = Component.translatable(
                    v.openListening() ? "blurt_core.hud.recording" : "blurt_core.hud.talk").getString();
            return "§c● §f" + rec + " " + bars(Microphone.level);
        }
        if (!v.hasListeners()) {
            return null;
        }
        return switch (m.phase()) {
            // The download size is shown in whole MiB, or "?" while the byte count is not above
            // zero.
            case DOWNLOADING -> "§e⬇ §f" + Component.translatable(
                    "blurt_core.hud.downloading", m.percent(),
                    m.downloadBytes() > 0 ? m.downloadBytes() / (1024 * 1024) : "?").getString();
            case LOADING -> "§7" + Component.translatable("blurt_core.hud.loading").getString();
            case FAILED -> "§c" + Component.translatable("blurt_core.hud.failed").getString();
            case UNSUPPORTED -> "§c" + Component.translatable("blurt_core.hud.unsupported").getString();
            // Any other phase shows no line.
            default -> null;
        };
    }

    private static String bars(float level) {
        // Level is scaled by 10, rounded and capped at 5. For example, 0.23 gives round(2.3) = 2
        // lit bars and 3 dim ones, and any level of 0.45 or more lights all 5.
        int n = Math.min(5, Math.round(level * 10f));
        return "§a" + "|".repeat(n) + "§8" + "|".repeat(5 - n);
    }

    private static boolean noScreen(Minecraft mc) {
        return mc.gui.screen() == null;
    }

    private static void message(Component text) {
        Minecraft mc = Minecraft.getInstance();
        // Messages are dropped while there is no player, such as on the title screen.
        if (mc.player == null) {
            return;
        }
        mc.player.sendSystemMessage(text);
    }

    private static KeyMapping key(String name, int keyCode) {
        // The key category is registered once, lazily, on the first key, and both keys share it.
        if (category == null) {
            category = KeyMapping.Category.register(BlurtCore.id("main"));
        }
        return new KeyMapping(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }
}
