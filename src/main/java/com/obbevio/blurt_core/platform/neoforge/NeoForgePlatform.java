/*
 * Common half of the platform layer on NeoForge, used on both sides. Registry, attribute and
 * creative-tab calls each add a listener to the mod bus captured by bootstrap, and they throw
 * IllegalStateException if bootstrap has not run. Game-event hooks go directly onto
 * NeoForge.EVENT_BUS. Packet types are collected in lists and registered together when
 * RegisterPayloadHandlersEvent fires. Clientbound payloads route through dispatchOnClient to the
 * receivers that the client platform stores in CLIENT_RECEIVERS. Block-break listeners are queued
 * and confirmed on the next server tick.
 */
package com.obbevio.blurt_core.platform.neoforge;

import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;
import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.platform.Registrar;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class NeoForgePlatform implements Platform {

    /**
     * Passed as the version to the payload registrar for every channel registered here.
     */
    private static final String NETWORK_VERSION = "1";

    private static IEventBus modEventBus;

    /**
     * Filled by clientboundPacket and read only in registerPackets, so types added after that
     * event has fired are never registered.
     */
    static final List<ModPacketType<?>> CLIENT_PACKETS = new ArrayList<>();
    private static final List<ServerPacket<?>> SERVER_PACKETS = new ArrayList<>();

    /** Channel to handler, for incoming clientbound packets. */
    static final Map<ResourceLocation, Consumer<ModPacket>> CLIENT_RECEIVERS = new ConcurrentHashMap<>();

    /** Called once from the neoforge entrypoint, on the mod event bus. */
    static void bootstrap(IEventBus modBus) {
        modEventBus = modBus;
        modBus.addListener(RegisterPayloadHandlersEvent.class, NeoForgePlatform::registerPackets);
    }

    /**
     * Fails fast with a clear message instead of a NullPointerException on the mod bus.
     */
    private static IEventBus modEventBus() {
        if (modEventBus == null) {
            throw new IllegalStateException("NeoForgePlatform.bootstrap(modBus) was not called");
        }
        return modEventBus;
    }

    @Override
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> group) {
        // RegisterEvent fires once per registry. event.register with a key only runs its callback
        // for the matching registry, so group runs only for registryKey. The Registrar adapter
        // forwards each entry to NeoForge's helper.
        modEventBus().addListener(RegisterEvent.class, event ->
                event.register(registryKey, helper -> group.accept(new Registrar<>() {
                    @Override
                    public ResourceKey<? extends Registry<T>> registryKey() {
                        return registryKey;
                    }

                    @Override
                    public <V extends T> V register(ResourceKey<T> key, V value) {
                        helper.register(key, value);
                        // Returns the value passed in, so callers can keep it in a field in the
                        // same expression they register it.
                        return value;
                    }
                })));
    }

    @Override
    public void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
             Supplier<AttributeSupplier.Builder> registerAttributes) {
        // Both suppliers are resolved only when the event fires, and the attribute builder is
        // built at that moment.
        modEventBus().addListener(EntityAttributeCreationEvent.class, event ->
                event.put(type.get(), registerAttributes.get().build()));
    }

    @Override
    public void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items) {
        modEventBus().addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            // The event fires once per tab, so every tab other than the requested one returns
            // early. The items supplier is re-evaluated on each matching firing.
            if (!event.getTabKey().equals(tab)) {
                return;
            }
            for (ItemLike item : items.get()) {
                event.accept(item);
            }
        });
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> listener.accept(event.getServer()));
    }

    @Override
    public void onLevelTickEnd(Consumer<ServerLevel> listener) {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            // Level ticks for non-server levels are skipped, so the listener only ever sees
            // ServerLevel.
            if (event.getLevel() instanceof ServerLevel level) {
                listener.accept(level);
            }
        });
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> listener.accept(event.getServer()));
    }

    @Override
    public void onBlockBroken(Platform.BlockBroken listener) {
        // Lowest priority, so other listeners have had their say on the break.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BlockEvent.BreakEvent.class, event -> {
            // The break is ignored unless it happens in a server level and is done by a server
            // player.
            if (!(event.getLevel() instanceof ServerLevel level)
                    || !(event.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            // An immutable copy is taken because the event's position may be a mutable instance
            // that is reused after the handler returns.
            BlockPos pos = event.getPos().immutable();
            BlockState state = event.getState();
            // The block entity is read now, before the break can remove it, so the listener still
            // receives it.
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // Checked at the start of the next server tick: only a changed block
            // state counts as an actual break.
            AFTER_BREAK.add(() -> {
                // Block states are shared instances, so a reference comparison detects a change.
                // For example, if another listener cancels the break, the state is still identical
                // and onBroken is not called.
                if (level.getBlockState(pos) != state) {
                    listener.onBroken(level, player, pos, state, blockEntity);
                }
            });
        });
        // The tick hook is added once, however many break listeners exist, guarded by the static
        // flag.
        if (!breakHooked) {
            breakHooked = true;
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> {
                if (AFTER_BREAK.isEmpty()) return;
                // The queue is copied and cleared before running. Runnables queued by breaks that
                // happen while these run therefore wait for the next tick and do not modify the
                // list being iterated.
                List<Runnable> queue = new ArrayList<>(AFTER_BREAK);
                AFTER_BREAK.clear();
                queue.forEach(Runnable::run);
            });
        }
    }

    /**
     * Shared by all break listeners: each break event queues one check per registered listener.
     */
    private static final List<Runnable> AFTER_BREAK = new ArrayList<>();
    private static boolean breakHooked = false;

    @Override
    public void onBlockUse(Platform.BlockUse listener) {
        // Only block-targeted use is mapped.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, event -> {
            InteractionResult result = listener.onUse(event.getEntity(), event.getLevel(), event.getHand(), event.getHitVec());
            // Any result other than PASS cancels the event and becomes its interaction result. For
            // example, SUCCESS stops the default block use, while PASS leaves the event untouched.
            if (result != InteractionResult.PASS) {
                event.setCanceled(true);
                event.setCancellationResult(result);
            }
        });
    }

    @Override
    public void onJoin(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            // Only server-side players reach the listener; other players are ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                listener.accept(player);
            }
        });
    }

    @Override
    public void onLeave(Consumer<ServerPlayer> listener) {
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                listener.accept(player);
            }
        });
    }

    @Override
    public void commands(Platform.CommandRegistration listener) {
        // The listener is called each time the event fires, with the dispatcher, build context and
        // selection from that firing.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event ->
                listener.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection()));
    }

    @Override
    public void modifyBuiltinLoot(Platform.LootModifier listener) {
        // The event exposes the loot table itself, so pools are added to it directly.
        NeoForge.EVENT_BUS.addListener(LootTableLoadEvent.class, event ->
                listener.modify(event.getName(), pool -> event.getTable().addPool(pool.build())));
    }

    @Override
    public <T extends ModPacket> void clientboundPacket(ModPacketType<T> type) {
        // Only recorded here; the actual registration happens in registerPackets.
        CLIENT_PACKETS.add(type);
    }

    @Override
    public <T extends ModPacket> void serverboundPacket(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {
        // The type and handler are kept together so registerServerbound can keep T consistent
        // between the codec and the handler.
        SERVER_PACKETS.add(new ServerPacket<>(type, handler));
    }

    /** Registers every collected packet once {@link RegisterPayloadHandlersEvent} fires. */
    private static void registerPackets(RegisterPayloadHandlersEvent event) {
        // optional(): the channels are not required on the other side of the connection.
        var registrar = event.registrar(NETWORK_VERSION).optional();
        // Clientbound types are registered first, then serverbound, all on the same optional
        // registrar.
        for (ModPacketType<?> type : CLIENT_PACKETS) {
            registerClientbound(registrar, type);
        }
        for (ServerPacket<?> packet : SERVER_PACKETS) {
            registerServerbound(registrar, packet);
        }
    }

    private static <T extends ModPacket> void registerClientbound(PayloadRegistrar registrar, ModPacketType<T> type) {
        // The handler ignores the context and dispatches purely by the payload's channel.
        registrar.playToClient(type.type(), type.codec(),
                (payload, ctx) -> dispatchOnClient(payload));
    }

    private static <T extends ModPacket> void registerServerbound(PayloadRegistrar registrar, ServerPacket<T> holder) {
        registrar.playToServer(holder.type().type(), holder.type().codec(),
                (payload, ctx) -> {
                    // Payloads whose context player is not a ServerPlayer are dropped without
                    // calling the handler.
                    if (ctx.player() instanceof ServerPlayer player) {
                        holder.handler().accept(payload, player);
                    }
                });
    }

    /** Hands a clientbound packet to the receiver registered for its channel, if any. */
    static void dispatchOnClient(ModPacket payload) {
        Consumer<ModPacket> handler = CLIENT_RECEIVERS.get(payload.type().id());
        // A packet with no receiver registered for its channel is silently ignored.
        if (handler != null) {
            handler.accept(payload);
        }
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket payload) {
        // The packet is sent only if the player has a connection and their client registered the
        // channel. Since channels are optional, clients without them simply receive nothing.
        if (player.connection != null && player.connection.hasChannel(payload.type())) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    @Override
    public boolean canSendTo(ServerPlayer player, ModPacketType<?> type) {
        // Performs the same check sendToPlayer uses, so callers can test it before building a
        // packet.
        return player.connection != null && player.connection.hasChannel(type.type());
    }

    @Override
    public Path configDir() {
        // NeoForge's config directory, as provided by FML.
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean modLoaded(String modId) {
        // Asks NeoForge's mod list whether the given mod id is loaded.
        return ModList.get().isLoaded(modId);
    }

    private record ServerPacket<T extends ModPacket>(ModPacketType<T> type, BiConsumer<T, ServerPlayer> handler) {}
}
