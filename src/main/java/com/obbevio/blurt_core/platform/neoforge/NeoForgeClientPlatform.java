/*
 * Client-side half of the platform layer on NeoForge. The entity renderer, HUD layer and key
 * mapping calls only append to static lists. The mod-bus listeners that bootstrap adds replay
 * those lists when NeoForge fires the matching registration events, so entries added after an
 * event has fired are never registered. Tick and world-leave listeners go straight onto the game
 * event bus. Packet receivers are stored in NeoForgePlatform's shared channel map, and sends are
 * dropped when the connection lacks the channel. settingsScreen reads the container that bootstrap
 * sets, so bootstrap must run first.
 */
package com.obbevio.blurt_core.platform.neoforge;

import com.obbevio.blurt_core.platform.ClientPlatform;
import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NeoForgeClientPlatform implements ClientPlatform {

    /**
     * The type supplier is only resolved inside register, when the renderer event fires, not at
     * the time of the entityRenderer call.
     */
    private record RendererEntry<T extends Entity>(Supplier<? extends EntityType<? extends T>> type,
                                                   EntityRendererProvider<T> factory) {
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(type.get(), factory);
        }
    }

    private record HudLayer(ResourceLocation name, HudRenderer renderer) {
    }

    private static final List<RendererEntry<?>> RENDERERS = new ArrayList<>();
    private static final List<HudLayer> LAYERS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    /**
     * Set by bootstrap and null before it, so settingsScreen needs bootstrap to have run.
     */
    private static ModContainer container;

    /** Called once from the neoforge entrypoint, on the mod event bus, client only. */
    static void bootstrap(IEventBus modBus, ModContainer modContainer) {
        container = modContainer;
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, event ->
                RENDERERS.forEach(entry -> entry.register(event)));
        modBus.addListener(RegisterGuiLayersEvent.class, event ->
                LAYERS.forEach(layer -> event.registerAboveAll(layer.name(), layer.renderer()::draw)));
        modBus.addListener(RegisterKeyMappingsEvent.class, event ->
                KEY_MAPPINGS.forEach(event::register));
    }

    @Override
    public <T extends Entity> void entityRenderer(Supplier<? extends EntityType<? extends T>> type,
                                                  EntityRendererProvider<T> factory) {
        RENDERERS.add(new RendererEntry<>(type, factory));
    }

    @Override
    public void hudLayer(ResourceLocation name, HudRenderer renderer) {
        LAYERS.add(new HudLayer(name, renderer));
    }

    @Override
    public void onClientTickEnd(Runnable listener) {
        // Each call adds a separate listener that runs after every client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> listener.run());
    }

    @Override
    public void onWorldLeave(Runnable listener) {
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                event -> Minecraft.getInstance().execute(listener));
    }

    @Override
    public <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> handler) {
        // One handler per channel: a second registration for the same channel replaces the first.
        // The cast is unchecked, so the packets arriving on that channel must really be of type T.
        NeoForgePlatform.CLIENT_RECEIVERS.put(type.channel(), packet -> handler.accept((T) packet));
    }

    @Override
    public void sendToServer(ModPacket packet) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // When there is no connection, or the server has not registered this channel, the packet
        // is silently dropped. serverHasChannel lets callers check this first.
        if (connection != null && connection.hasChannel(packet.type())) {
            PacketDistributor.sendToServer(packet);
        }
    }

    @Override
    public boolean serverHasChannel(ModPacketType<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type.type());
    }

    @Override
    public void registerKey(KeyMapping key) {
        KEY_MAPPINGS.add(key);
    }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // Whatever this returns becomes the screen of the mod's "Config" button
        // on NeoForge's mods list.
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (mod, parent) -> factory.apply(parent));
    }
}
