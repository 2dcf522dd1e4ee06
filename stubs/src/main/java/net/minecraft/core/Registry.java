package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's registries: ids mapped to values, in registration order. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> values = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds the value under the key; a key of another registry or a taken id is an error. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        if (!key.registry().equals(registry.key.identifier())) {
            throw new IllegalArgumentException(key + " does not belong to " + registry.key.identifier());
        }
        return registry.put(key.identifier(), value);
    }

    /** The host's own registration. */
    public <V extends T> V put(Identifier id, V value) {
        if (values.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        return value;
    }

    public T getValue(ResourceKey<?> key) {
        return key != null && key.registry().equals(this.key.identifier()) ? values.get(key.identifier()) : null;
    }

    public T getValue(Identifier id) {
        return values.get(id);
    }

    public Identifier getKey(T value) {
        return values.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
}
