package net.minecraft.network.chat;

/** Stand-in for Minecraft's chat component: literal, translated or key-bound text. */
public interface Component {
    /** The text as shown, in the current game language. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> MutableComponent.translate(key, args));
    }

    /** The name of the key bound to the named key mapping. */
    static MutableComponent keybind(String name) {
        return new MutableComponent(() -> net.minecraft.client.KeyMapping.keyName(name));
    }
}
