/*
 * Implements the client platform on Fabric API by passing most hooks to the matching Fabric
 * registry or event, adapting each callback's shape by dropping the client or context argument
 * Fabric supplies. The only state is the static settingsScreen field, which settingsScreen writes
 * and ModMenuIntegration in this package reads when ModMenu asks for a config screen. That means
 * the factory must be stored before ModMenu asks, or no screen is offered.
 */
package com.obbevio.blurt_core.platform.fabric;

import com.obbevio.blurt_core.platform.ClientPlatform;
import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class FabricClientPlatform implements ClientPlatform {

    @Override
    public <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory) {
        // type.get() runs now, not lazily, so the entity type must already be registered when this
        // is called.
        EntityRendererRegistry.register(type.get(), factory);
    }

    @Override
    public void hudLayer(Identifier name, HudRenderer renderer) {
        // The element goes at the end of Fabric's HUD element list; renderer::draw adapts the
        // interface to Fabric's element type.
        HudElementRegistry.addLast(name, renderer::draw);
    }

    @Override
    public void onClientTickEnd(Runnable listener) {
        // Fabric passes the client instance, which is discarded because Runnable takes no
        // arguments.
        ClientTickEvents.END_CLIENT_TICK.register(client -> listener.run());
    }

    @Override
    public void onWorldLeave(Runnable listener) {
        // client.execute hands the listener to the client's task executor, so it runs on the
        // client's main thread rather than directly inside the disconnect event.
        ClientPlayConnectionEvents.DISCONNECT.register((connection, client) -> client.execute(listener));
    }

    @Override
    public <T extends ModPacket> void receivePacket(ModPacketType<T> type,
            Consumer<T> packetHandler) {
        // Only the decoded payload reaches the handler; the context is dropped. The payload type
        // also needs a codec registered through Platform.clientboundPacket for this to be decoded.
        ClientPlayNetworking.registerGlobalReceiver(type.type(),
                (packet, context) -> packetHandler.accept(packet));
    }

    @Override
    public void sendToServer(ModPacket packet) {
        ClientPlayNetworking.send(packet);
    }

    @Override
    public boolean serverHasChannel(ModPacketType<?> type) {
        return ClientPlayNetworking.canSend(type.type());
    }

    @Override
    public void registerKey(KeyMapping key) {
        KeyMappingHelper.registerKeyMapping(key);
    }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // The factory is only stored, and a second call replaces the first.
        settingsScreen = factory;
    }

    /** The settings-screen factory handed to ModMenu; null until one is set. */
    static volatile Function<Screen, Screen> settingsScreen;
}
