/*
 * Buffers entity renderer, HUD layer and key mapping registrations in static lists and replays
 * them when the matching mod-bus registration events fire, wiring those listeners up in bootstrap.
 * Tick, logout, packet and settings-screen calls register with Forge straight away instead.
 * Because bootstrap reads the mod bus cached by ForgePlatform.bootstrap, it must run after it.
 * Outgoing packets go over ForgePlatform's shared channel, and only when the connected server has
 * negotiated that channel.
 */
package com.obbevio.blurt_core.platform.forge;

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
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Forge implementation of {@link ClientPlatform}. Renderer and HUD-layer
 * registrations are buffered and applied on their mod-bus events; key
 * mappings are buffered for {@link RegisterKeyMappingsEvent}.
 */
public final class ForgeClientPlatform implements ClientPlatform {

    /** Replays {@code RegisterRenderers} calls at the proper lifecycle time. */
    private record RendererEntry<T extends Entity>(
            Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory) {
        /**
         * The supplier is resolved only when the event fires, so the entity type does not need to
         * exist yet when entityRenderer is called.
         */
        void register(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(type.get(), factory);
        }
    }

    /**
     * The Forge overlay callback built in bootstrap adapts to this renderer and passes it only the
     * graphics and the partial tick.
     */
    private record HudLayer(ResourceLocation name, HudRenderer renderer) {
    }

    /**
     * Filled by entityRenderer, hudLayer and registerKey and read only inside the bootstrap
     * listeners, so an entry added after its event has fired is applied only if that event fires
     * again.
     */
    private static final List<RendererEntry<?>> RENDERERS = new ArrayList<>();
    private static final List<HudLayer> LAYERS = new ArrayList<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();

    /** Call once from the client entrypoint during mod construction. */
    static void bootstrap() {
        // Throws IllegalStateException if ForgePlatform.bootstrap has not run first.
        IEventBus modBus = ForgePlatform.modEventBus();

        modBus.addListener(EventPriority.NORMAL, false,
                EntityRenderersEvent.RegisterRenderers.class,
                event -> RENDERERS.forEach(c -> c.register(event)));

        // Layers are registered above all vanilla overlays in list order; the gui, width and
        // height arguments are dropped.
        modBus.addListener(EventPriority.NORMAL, false,
                RegisterGuiOverlaysEvent.class,
                event -> LAYERS.forEach(k -> event.registerAboveAll(k.name().m_135815_(),
                        (gui, graphics, partialTick, width, height) -> k.renderer().draw(graphics, partialTick))));

        modBus.addListener(EventPriority.NORMAL, false,
                RegisterKeyMappingsEvent.class,
                event -> KEY_MAPPINGS.forEach(event::register));
    }

    @Override
    public <T extends Entity> void entityRenderer(
            Supplier<? extends EntityType<? extends T>> type,
            EntityRendererProvider<T> factory) {
        RENDERERS.add(new RendererEntry<>(type, factory));
    }

    @Override
    public void hudLayer(ResourceLocation name, HudRenderer renderer) {
        LAYERS.add(new HudLayer(name, renderer));
    }

    @Override
    public void onClientTickEnd(Runnable listener) {
        // Client tick events are posted for both START and END, so the phase check runs the
        // listener once per tick; each call adds a separate bus listener.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                TickEvent.ClientTickEvent.class, event -> {
                    if (event.phase == TickEvent.Phase.END) {
                        listener.run();
                    }
                });
    }

    @Override
    public void onWorldLeave(Runnable listener) {
        // The listener is handed to the client's execute instead of running inside the logout
        // event callback.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ClientPlayerNetworkEvent.LoggingOut.class,
                event -> Minecraft.m_91087_().execute(listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ModPacket> void receivePacket(ModPacketType<T> type, Consumer<T> handler) {
        // There is one handler per channel, so a second call for the same channel replaces the
        // first; the unchecked cast relies on the packet having been decoded by the type
        // registered under that channel.
        ForgePlatform.CLIENT_RECEIVERS.put(type.channel(), packet -> handler.accept((T) packet));
    }

    @Override
    public void sendToServer(ModPacket packet) {
        ClientPacketListener conn =
                Minecraft.m_91087_().m_91403_();
        // When there is no connection, for example outside a world, the packet is dropped
        // silently.
        if (conn == null) return;
        // Servers that the channel's client predicate accepts without the channel (absent or
        // vanilla) fail this check, so nothing is sent to them.
        if (ForgePlatform.CHANNEL.isRemotePresent(conn.m_104910_())) {
            ForgePlatform.CHANNEL.sendToServer(new ForgePlatform.Envelope(packet));
        }
    }

    @Override
    public boolean serverHasChannel(ModPacketType<?> type) {
        ClientPacketListener conn =
                Minecraft.m_91087_().m_91403_();
        if (conn == null) return false;
        // The type argument is not consulted, because every packet type shares the one channel, so
        // the answer is the same for all of them.
        return ForgePlatform.CHANNEL.isRemotePresent(conn.m_104910_());
    }

    @Override
    public void registerKey(KeyMapping key) {
        KEY_MAPPINGS.add(key);
    }

    @Override
    public void settingsScreen(Function<Screen, Screen> factory) {
        // The Minecraft argument of the Forge factory is ignored; only the parent screen reaches
        // the mod's factory.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> factory.apply(parent)));
    }

}
