package net.minecraft.client.gui;

/** Stand-in for the game font: fixed width, 6 px a character, formatting codes take no room. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return plain(text).length() * 6;
    }

    /** The text without its § formatting codes. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}
