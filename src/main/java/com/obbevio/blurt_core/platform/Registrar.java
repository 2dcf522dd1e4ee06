package com.obbevio.blurt_core.platform;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Registry-agnostic registrar handed out by {@link Platform#register}: names the registry once,
 * so the registration functions can stay generic over entry types.
 */
public interface Registrar<T> {

    /** The registry every entry registered through this registrar goes into. */
    ResourceKey<? extends Registry<T>> registryKey();

    /** @return the registered value. */
    <V extends T> V register(ResourceKey<T> key, V value);

    /** @return the registered value. */
    default <V extends T> V register(Identifier name, V value) {
        // Pairs name with registryKey() to form the full key, then delegates to the key overload.
        return register(ResourceKey.create(registryKey(), name), value);
    }
}
