package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD registry: the host draws the elements after its own layers, in order. */
public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("HUD element already registered: " + id);
        }
    }
}
