package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;

/** Stand-in for Minecraft's MutableComponent: text resolved when it is shown. */
public class MutableComponent implements Component {
    private final Supplier<String> text;

    MutableComponent(Supplier<String> text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text.get();
    }

    @Override
    public String toString() {
        return getString();
    }

    /** The key's translation with %s and %d filled in; components are shown as their text. */
    static String translate(String key, Object... args) {
        String format = Language.get(key, Minecraft.languageCode());
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
