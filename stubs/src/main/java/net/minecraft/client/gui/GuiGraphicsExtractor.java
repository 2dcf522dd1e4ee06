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

    /** Draws text with its top left at x, y; a § code sets the colour of what follows it. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(x + "," + y + " " + Font.plain(text));
        int at = x * SCALE;
        for (String part : ("§r" + text).split("§")) {
            if (part.isEmpty()) continue;
            int code = "0123456789abcdef".indexOf(part.charAt(0));
            int c = code < 0 ? color : CODES[code];
            String s = part.substring(1);
            if (shadow) {
                g.setColor(new Color(0x3F3F3F));
                g.drawString(s, at + SCALE, (y + 8) * SCALE);
            }
            g.setColor(new Color(c, true));
            g.drawString(s, at, (y + 7) * SCALE);
            at += font.width(s) * SCALE;
        }
    }

    /** The colours of the § codes 0 to f. */
    private static final int[] CODES = {0xFF000000, 0xFF0000AA, 0xFF00AA00, 0xFF00AAAA, 0xFFAA0000, 0xFFAA00AA,
        0xFFFFAA00, 0xFFAAAAAA, 0xFF555555, 0xFF5555FF, 0xFF55FF55, 0xFF55FFFF, 0xFFFF5555, 0xFFFF55FF,
        0xFFFFFF55, 0xFFFFFFFF};

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2) * SCALE, Math.min(y1, y2) * SCALE, Math.abs(x2 - x1) * SCALE,
                Math.abs(y2 - y1) * SCALE);
    }
}
