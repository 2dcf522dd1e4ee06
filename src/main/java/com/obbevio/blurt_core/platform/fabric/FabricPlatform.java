/*
 * Implements the common platform on Fabric API, mapping registration, events, loot, networking and
 * environment queries onto Fabric registries and callbacks. Most methods adapt the listener with a
 * method reference or with a lambda that drops arguments Fabric supplies but the interface does
 * not expose. register resolves the target registry once and gives the caller's group a Registrar
 * that writes straight into it. Entity-type and attribute suppliers are read at call time, while
 * creative-tab item suppliers are read only when the tab's contents are built.
 */
package com.obbevio.blurt_core.platform.fabric;

import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;
import com.obbevio.blurt_core.platform.Platform;
import com.obbevio.blurt_core.platform.Registrar;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

public final class FabricPlatform implements Platform {

    @Override
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> group) {
        // The registry is resolved before the group runs, so an unknown key fails here with no
        // entries registered.
        Registry<T> registry = findRegistry(registryKey);
        // The anonymous Registrar keeps the key for the default Identifier overload, which builds
        // a ResourceKey from it, and the resolved registry for actual registration.
        group.accept(new Registrar<>() {
            @Override
            public ResourceKey<? extends Registry<T>> registryKey() {
                return registryKey;
            }

            @Override
            public <V extends T> V register(ResourceKey<T> key, V value) {
                // Registry.register returns the value it stored, so callers can assign the result
                // to a field and refer to the entry later.
                return Registry.register(registry, key, value);
            }
        });
    }

    /**
     * Looks the registry up in {@link BuiltInRegistries#REGISTRY}; an unknown key is an error.
     */
    private static <T> Registry<T> findRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        // The master registry's values have no element type, so the cast is unchecked; the bound
        // on registryKey is what ties the result to T. getValue gives null for a key it does not
        // hold.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(registryKey);
        if (registry == null) {
            throw new IllegalArgumentException("Unknown registry: " + registryKey);
        }
        return registry;
    }

    @Override
    public void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> registerAttributes) {
        // Both suppliers are resolved immediately, so the entity type must already be registered.
        FabricDefaultAttributeRegistry.register(type.get(), registerAttributes.get());
    }

    @Override
    public void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items) {
        // items.get() runs each time the tab's contents are built, not at this call, so the list
        // may name items registered later; items are added in list order.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(output -> items.get().forEach(output::accept));
    }

    @Override
    public void onServerTickEnd(Consumer<MinecraftServer> listener) {
        ServerTickEvents.END_SERVER_TICK.register(listener::accept);
    }

    @Override
    public void onLevelTickEnd(Consumer<ServerLevel> listener) {
        // Fires once per loaded ServerLevel, so a listener can run several times in one server
        // tick.
        ServerTickEvents.END_LEVEL_TICK.register(listener::accept);
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> listener) {
        ServerLifecycleEvents.SERVER_STOPPED.register(listener::accept);
    }

    @Override
    public void onBlockBroken(BlockBroken listener) {
        // Fabric's after-break callback takes the same five arguments in the same order, so the
        // method reference fits directly.
        PlayerBlockBreakEvents.AFTER.register(listener::onBroken);
    }

    @Override
    public void onBlockUse(BlockUse listener) {
        // The listener's InteractionResult goes back to Fabric unchanged; Fabric fires this
        // callback on both the client and the server side.
        UseBlockCallback.EVENT.register(listener::onUse);
    }

    @Override
    public void onJoin(Consumer<ServerPlayer> listener) {
        // handler.getPlayer() is the ServerPlayer behind the connection; the packet sender and
        // server are dropped.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void onLeave(Consumer<ServerPlayer> listener) {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> listener.accept(handler.getPlayer()));
    }

    @Override
    public void commands(CommandRegistration listener) {
        // Fabric's callback supplies dispatcher, build context and command selection in the
        // interface's order.
        CommandRegistrationCallback.EVENT.register(listener::register);
    }

    @Override
    public void modifyBuiltinLoot(LootModifier listener) {
        // Only built-in tables are touched, not ones supplied by data packs
        LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
            if (source.isBuiltin()) {
                // The listener gets the table's identifier and builder::withPool, and may add any
                // number of pools, including none.
                listener.modify(key.identifier(), builder::withPool);
            }
        });
    }

    @Override
    public <T extends ModPacket> void clientboundPacket(ModPacketType<T> type) {
        // Only the server-to-client codec is registered here; the client installs its handler
        // through ClientPlatform.receivePacket.
        PayloadTypeRegistry.clientboundPlay().register(type.type(), type.codec());
    }

    @Override
    public <T extends ModPacket> void serverboundPacket(ModPacketType<T> type,
            BiConsumer<T, ServerPlayer> packetHandler) {
        // The codec is registered before the receiver because Fabric needs a known payload type to
        // attach a receiver to.
        PayloadTypeRegistry.serverboundPlay().register(type.type(), type.codec());
        ServerPlayNetworking.registerGlobalReceiver(type.type(),
                (packet, context) -> packetHandler.accept(packet, context.player()));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, ModPacket packet) {
        ServerPlayNetworking.send(player, packet);
    }

    @Override
    public boolean canSendTo(ServerPlayer player, ModPacketType<?> type) {
        // True only when that player's client has announced a receiver for this channel.
        return ServerPlayNetworking.canSend(player, type.type());
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean modLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }
}
