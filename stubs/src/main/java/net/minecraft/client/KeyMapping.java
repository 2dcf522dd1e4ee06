package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Stand-in for a key binding: the host presses, holds and releases it by name. */
public class KeyMapping {
    /** Every key mapping by name, as the host finds them. */
    public static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final int key;
    private final Category category;
    private volatile boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public boolean isDown() {
        return down;
    }

    /** True once for each press not yet consumed. */
    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** The host: the key goes down (a press) or up. */
    public synchronized void setDown(boolean down) {
        if (down) clicks++;
        this.down = down;
    }

    /** The bound key as shown, e.g. "M" or "Key 13". */
    public static String keyName(String name) {
        KeyMapping k = ALL.get(name);
        if (k == null) return name;
        return k.key >= 33 && k.key <= 126 ? String.valueOf((char) k.key) : "Key " + k.key;
    }

    /** A group of key bindings in the controls menu. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
