/*
 * Maps the loader-neutral platform hooks onto Forge: registry, attribute and creative-tab hooks
 * attach to the mod event bus cached by bootstrap, while gameplay and server-lifecycle hooks
 * attach to MinecraftForge.EVENT_BUS. Every mod packet travels over one SimpleChannel wrapped in
 * an Envelope. The Envelope is written with its channel id first, so readEnvelope can find the
 * ModPacketType in TYPES, and handleEnvelope then routes it by reception side to CLIENT_RECEIVERS
 * or SERVER_RECEIVERS. Packet types must be registered before a packet with their id arrives, or
 * decoding throws. Block-break listeners are queued and confirmed at the start of the next server
 * tick.
 */
package com.obbevio.blurt_core.platform.forge;

import com.obbevio.blurt_core.BlurtCore;
import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;
import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.platform.Registrar;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Forge implementation of {@link Platform}. Each method maps one or more Forge
 * events into the loader-neutral contract.
 *
 * The mod event bus is fetched and cached by {@link #bootstrap()}.
 */
public final class ForgePlatform implements Platform {

    /**
     * The server side accepts only this exact string (the last predicate), while clients also
     * accept the absent and vanilla markers.
     */
    private static final String NETWORK_VERSION = "2";
    /**
     * Stays null until bootstrap runs; modEventBus() throws while it is null.
     */
    private static IEventBus modEventBus;

    /**
     * Shared channel carrying all mod packets.
     */
    final static SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            BlurtCore.id("main"), () -> NETWORK_VERSION,
            // Clients also accept servers without the channel or vanilla servers.
            v -> NETWORK_VERSION.equals(v)
                    || NetworkRegistry.ABSENT.version().equals(v)
                    || NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> NETWORK_VERSION.equals(v));

    /**
     * Wraps a {@link ModPacket} for transport over {@link #CHANNEL}.
     */
    record Envelope(ModPacket packet) {
    }

    /**
     * Known channels: {@code identifier} (channel) -> {@link ModPacketType}<br/>
     */
    private static final Map<ResourceLocation, ModPacketType<?>> TYPES = new ConcurrentHashMap<>();
    /**
     * Keyed by channel id; a later serverboundPacket call for the same channel replaces the
     * earlier handler.
     */
    private static final Map<ResourceLocation, BiConsumer<ModPacket, ServerPlayer>> SERVER_RECEIVERS = new ConcurrentHashMap<>();
    static final java.util.List<ModPacketType<?>> CLIENT_PACKETS = new java.util.ArrayList<>();

    /**
     * A server-bound packet type together with its handler, which also receives the sending player.
     */
    private record ServerPacket<T extends ModPacket>(
            ModPacketType<T> type,
            BiConsumer<T, ServerPlayer> handler) {
    }

    private static final java.util.List<ServerPacket<?>> SERVER_PACKETS = new java.util.ArrayList<>();
    /**
     * Client-side handlers by channel.
     */
    static final Map<ResourceLocation, java.util.function.Consumer<ModPacket>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();


    /**
     * Call once from the entrypoint.
     */
    static void bootstrap() {
        // Cache the mod event bus
        modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Discriminator 0 is the only message registered, so every mod packet rides inside
        // Envelope; consumerMainThread runs handleEnvelope on the receiving side's main thread
        // rather than on the network thread.
        CHANNEL.messageBuilder(Envelope.class, 0)
                .encoder(ForgePlatform::writeEnvelope)
                .decoder(ForgePlatform::readEnvelope)
                .consumerMainThread(ForgePlatform::handleEnvelope)
                .add();
    }

    /**
     * Used by modules and settings.
     */
    static IEventBus modEventBus() {
        if (modEventBus == null) {
            throw new IllegalStateException("ForgePlatform.bootstrap(...) was not called");
        }
        return modEventBus;
    }

    @Override
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey,
                             java.util.function.Consumer<Registrar<T>> group) {
        // Each call adds its own RegisterEvent listener, and event.register invokes the callback
        // only for the event carrying registryKey. The Registrar returns the value it registered
        // so callers can keep a reference to it.
        java.util.function.Consumer<RegisterEvent> listener = event ->
                event.register(registryKey, helper -> group.accept(new Registrar<T>() {
                    @Override
                    public ResourceKey<? extends Registry<T>> registryKey() {
                        return registryKey;
                    }

                    @Override
                    public <V extends T> V register(ResourceKey<T> key, V value) {
                        helper.register(key, value);
                        return value;
                    }
                }));
        modEventBus().addListener(EventPriority.NORMAL, false, RegisterEvent.class, listener);
    }

    @Override
    public void registerAttributes(java.util.function.Supplier<? extends EntityType<? extends LivingEntity>> type,
                                   java.util.function.Supplier<AttributeSupplier.Builder> registerAttributes) {
        // Both suppliers are resolved only when the event fires, so the entity type must be
        // registered by then.
        java.util.function.Consumer<EntityAttributeCreationEvent> listener = event ->
                event.put(type.get(), registerAttributes.get().m_22265_());
        modEventBus().addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class, listener);
    }


    @Override
    public void addToTab(ResourceKey<CreativeModeTab> tab, java.util.function.Supplier<java.util.List<ItemLike>> items) {
        // The event is posted once per creative tab, so the key comparison restricts additions to
        // the requested tab; the items supplier is evaluated again on each matching event.
        java.util.function.Consumer<BuildCreativeModeTabContentsEvent> listener = event -> {
            if (tab.equals(event.getTabKey())) {
                for (ItemLike item : items.get()) {
                    event.m_246326_(item);
                }
            }
        };

        modEventBus().addListener(EventPriority.NORMAL, false, BuildCreativeModeTabContentsEvent.class, listener);
    }

    @Override
    public void onServerTickEnd(java.util.function.Consumer<MinecraftServer> listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                TickEvent.ServerTickEvent.class, event -> {
                    if (event.phase == TickEvent.Phase.END) {
                        listener.accept(event.getServer());
                    }
                });
    }

    @Override
    public void onLevelTickEnd(java.util.function.Consumer<ServerLevel> listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                TickEvent.LevelTickEvent.class, event -> {
                    // LevelTickEvent is also posted for client levels; the instanceof check limits
                    // the listener to server levels at the END phase.
                    if (event.phase == TickEvent.Phase.END
                            && event.level instanceof ServerLevel level) {
                        listener.accept(level);
                    }
                });
    }

    @Override
    public void onServerStopped(java.util.function.Consumer<MinecraftServer> listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                ServerStoppedEvent.class,
                event -> listener.accept(event.getServer()));
    }

    /**
     * Deferred checks shared by every onBlockBroken listener; processBroken drains them.
     */
    private static final java.util.List<Runnable> AFTER_BREAK = new java.util.ArrayList<>();
    /**
     * Ensures only one START-phase server tick listener is added, however many times onBlockBroken
     * is called.
     */
    private static boolean breakHooked;

    @Override
    public void onBlockBroken(Platform.BlockBroken listener) {
        // Checked at the start of the next server tick: the listener only fires
        // if the block state at the position actually changed.
        java.util.function.Consumer<BlockEvent.BreakEvent> register = event -> {
            // Breaks on client levels or by non-server players are ignored.
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (!(event.getPlayer() instanceof ServerPlayer player)) return;
            BlockPos pos = event.getPos().m_7949_();
            BlockState state = event.getState();
            // The block entity is captured now, while the block still holds it, so the listener
            // can receive it after removal.
            BlockEntity be = level.m_7702_(pos);
            AFTER_BREAK.add(() -> {
                // Compares by reference against the state seen at break time. For example, if
                // stone was broken and the position holds air at the next tick, the listener runs
                // with the stone state; if the break was undone and stone remains, it is skipped.
                if (level.m_8055_(pos) != state) {
                    listener.onBroken(level, player, pos, state, be);
                }
            });
        };
        // LOWEST priority combined with receiveCancelled=false means a break cancelled by any
        // earlier handler never gets queued.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BlockEvent.BreakEvent.class, register);
        if (!breakHooked) {
            breakHooked = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class,
                    event -> {
                        if (event.phase == TickEvent.Phase.START) processBroken();
                    });
        }
    }

    private static void processBroken() {
        if (AFTER_BREAK.isEmpty()) return;
        // Copying and then clearing before running means entries queued while the listeners run,
        // such as further breaks, wait for the next tick instead of changing the list during
        // iteration.
        java.util.List<Runnable> queue = new java.util.ArrayList<>(AFTER_BREAK);
        AFTER_BREAK.clear();
        queue.forEach(Runnable::run);
    }

    @Override
    public void onBlockUse(Platform.BlockUse listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                PlayerInteractEvent.RightClickBlock.class, event -> {
                    InteractionResult result =
                            listener.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
                    // Any result other than PASS cancels the interaction and reports that result,
                    // while PASS leaves Forge and vanilla handling untouched.
                    if (result != InteractionResult.PASS) {
                        event.setCanceled(true);
                        event.setCancellationResult(result);
                    }
                });
    }

    @Override
    public void onJoin(java.util.function.Consumer<ServerPlayer> listener) {
        java.util.function.Consumer<PlayerEvent.PlayerLoggedInEvent> joinHandler = event -> {
            var entity = event.getEntity();
            if (entity instanceof ServerPlayer player) {
                listener.accept(player);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedInEvent.class, joinHandler);
    }

    @Override
    public void onLeave(java.util.function.Consumer<ServerPlayer> listener) {
        java.util.function.Consumer<PlayerEvent.PlayerLoggedOutEvent> leaveHandler = event -> {
            var entity = event.getEntity();
            if (entity instanceof ServerPlayer player) {
                listener.accept(player);
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.PlayerLoggedOutEvent.class, leaveHandler);
    }

    @Override
    public void commands(Platform.CommandRegistration listener) {
        // Forwards the dispatcher, build context and command selection unchanged on each command
        // registration.
        java.util.function.Consumer<RegisterCommandsEvent> commandHandler = event ->
                listener.register(event.getDispatcher(), event.getBuildContext(),
                        event.getCommandSelection());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                RegisterCommandsEvent.class, commandHandler);
    }

    @Override
    public void modifyBuiltinLoot(Platform.LootModifier listener) {
        // Called for every loaded table with its id, so the listener chooses which tables to
        // change; each pool it supplies is built and appended to the table.
        java.util.function.Consumer<LootTableLoadEvent> lootHandler = event ->
                listener.modify(event.getName(),
                        pool -> event.getTable().addPool(pool.m_79082_()));
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                LootTableLoadEvent.class, lootHandler);
    }

    @Override
    public <T extends ModPacket> void clientboundPacket(ModPacketType<T> type) {
        CLIENT_PACKETS.add(type);
        // The TYPES entry is what lets readEnvelope decode this id on either side.
        TYPES.put(type.channel(), type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ModPacket> void serverboundPacket(ModPacketType<T> type,
                                                        BiConsumer<T, ServerPlayer> handler) {
        SERVER_PACKETS.add(new ServerPacket<>(type, handler));
        TYPES.put(type.channel(), type);
        // The cast relies on readEnvelope having built the packet from the type registered under
        // the same channel.
        SERVER_RECEIVERS.put(type.channel(), (packet, player) -> handler.accept((T) packet, player));
    }

    /**
     * Packets are dispatched by the channel id declared in their {@link ModPacketType}.
     *
     * @param packet the packet
     * @return its channel id
     */
    static ResourceLocation channelIdOf(ModPacket packet) {
        return packet.channel();
    }

    static void dispatchOnClient(ModPacket packet) {
        // Packets with no registered client receiver are dropped silently.
        java.util.function.Consumer<ModPacket> receiver = CLIENT_RECEIVERS.get(channelIdOf(packet));
        if (receiver != null) {
            receiver.accept(packet);
        }
    }

    private static void writeEnvelope(Envelope env, FriendlyByteBuf buf) {
        // The id goes first so readEnvelope can pick the type before reading the payload, which
        // means type.read must consume exactly what write produced.
        buf.m_130085_(env.packet().channel());
        env.packet().write(buf);
    }

    private static Envelope readEnvelope(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        ModPacketType<?> type = TYPES.get(id);
        // An unregistered id aborts decoding with an exception instead of skipping the payload.
        if (type == null) {
            throw new IllegalArgumentException("Unknown packet: " + id);
        }
        return new Envelope(type.read(buf));
    }

    private static void handleEnvelope(Envelope env, java.util.function.Supplier<NetworkEvent.Context> ctxSupplier) {
        ModPacket packet = env.packet();

        // Anything received on the client is dispatched there and never reaches the server
        // handlers below.
        if (ctxSupplier.get().getDirection().getReceptionSide().isClient()) {
            dispatchOnClient(packet);
            return; // the server never processes client-bound
        }

        ServerPlayer sender = ctxSupplier.get().getSender();
        BiConsumer<ModPacket, ServerPlayer> handler = SERVER_RECEIVERS.get(packet.channel());
        // A packet is dropped when there is no sending player or no handler registered for its
        // channel.
        if (sender != null && handler != null) {
            handler.accept(packet, sender);
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        // Sends only when the player's connection field is set and the client negotiated CHANNEL;
        // otherwise the packet is dropped without an error.
        if (player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_)) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ForgePlatform.Envelope(packet));
        }
    }

    @Override
    public boolean canSendTo(ServerPlayer player, ModPacketType<?> type) {
        // The type is not consulted, because every type shares the one channel.
        return player.f_8906_ != null
                && CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean modLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

}
