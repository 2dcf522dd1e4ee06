package com.obbevio.blurt_core.platform;

import com.obbevio.blurt_core.platform.fabric.FabricClientPlatform;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Client-only loader glue: entity rendering, HUD elements, lifecycle hooks, key bindings and
 * client-side packet routing.
 */
public interface ClientPlatform {

    /** The active loader's implementation. */
    ClientPlatform I = new FabricClientPlatform();

    // ---- rendering ----

    /** Registers a renderer for an entity type. */
    <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory);

    /** A HUD element, appended after the rest of the vanilla HUD. */
    void hudLayer(Identifier name, HudRenderer renderer);

    /** Draws a HUD element. */
    @FunctionalInterface
    interface HudRenderer {
        /**
         * Called while the HUD renders each frame, so keep it cheap. tickCounter gives the
         * partial-tick progress for interpolation.
         */
        void draw(GuiGraphicsExtractor graphics, DeltaTracker tickCounter);
    }

    // ---- lifecycle ----

    /** Runs once per client tick, at its end. */
    void onClientTickEnd(Runnable listener);

    /** The client has disconnected from a world, local or remote. */
    void onWorldLeave(Runnable listener);

    // ---- networking ----

    /** Receives a packet from the server. */
    <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> packetHandler);

    /**
     * Sends on the packet's channel. A server without a handler for that channel cannot take it,
     * so check serverHasChannel first when that may be the case.
     */
    void sendToServer(ModPacket packet);

    /** Whether the server has a handler for this channel. */
    boolean serverHasChannel(ModPacketType<?> type);

    // ---- key bindings ----

    void registerKey(KeyMapping key);

    // ---- config screens ----

    /**
     * Hooks this mod's settings screen into ModMenu's config button. A no-op when ModMenu is
     * absent. The factory runs lazily, when ModMenu asks.
     */
    void settingsScreen(Function<Screen, Screen> factory);
}
