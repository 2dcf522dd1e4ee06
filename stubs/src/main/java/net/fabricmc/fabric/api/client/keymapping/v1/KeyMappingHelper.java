package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric API's key registration: the key becomes known to the host by name. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        if (KeyMapping.ALL.putIfAbsent(key.getName(), key) != null) {
            throw new IllegalArgumentException("Key mapping already registered: " + key.getName());
        }
        return key;
    }
}
