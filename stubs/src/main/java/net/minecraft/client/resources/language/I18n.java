package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's I18n: a key translated in the current game language. */
public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
