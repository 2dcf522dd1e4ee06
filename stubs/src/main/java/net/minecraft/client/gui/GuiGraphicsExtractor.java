package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's GUI drawing: text and fills onto a headless image at twice the
 * gui-scaled size; the drawn texts are kept so the host can list them.
 */
public class GuiGraphicsExtractor {
    private static final int SCALE = 2;
    private final BufferedImage image;
    private final Graphics2D g;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10 * SCALE));
        g.setColor(new Color(0x20, 0x30, 0x28));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    public BufferedImage image() {
        return image;
    }

    /** What was drawn as text, as "x,y text" lines in drawing order. */
    public List<String> texts() {
        return texts;
    }

    /** Draws text (its § codes are not shown) with its top left at x, y. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        String plain = Font.plain(text);
        texts.add(x + "," + y + " " + plain);
        if (shadow) {
            g.setColor(new Color(0x3F3F3F));
            g.drawString(plain, (x + 1) * SCALE, (y + 8) * SCALE);
        }
        g.setColor(new Color(color, true));
        g.drawString(plain, x * SCALE, (y + 7) * SCALE);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2) * SCALE, Math.min(y1, y2) * SCALE, Math.abs(x2 - x1) * SCALE,
                Math.abs(y2 - y1) * SCALE);
    }
}
