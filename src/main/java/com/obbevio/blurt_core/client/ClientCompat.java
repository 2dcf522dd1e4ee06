package com.obbevio.blurt_core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** The client calls whose form differs between game versions, in one place. */
final class ClientCompat {
    private ClientCompat() {}

    /** Makes the screen the open one; null closes it. */
    static void openScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }

    /** The open screen, or null. */
    static Screen currentScreen(Minecraft mc) {
        return mc.gui.screen();
    }

    /** Text without shadow, its left edge at x. */
    static void text(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x, y, color, false);
    }

    /** Text without shadow, centred on x. */
    static void centered(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, text, x - font.width(text) / 2, y, color, false);
    }

    static void fill(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y2, color);
    }
}
