package com.obbevio.blurt_core.platform;

import com.mojang.brigadier.CommandDispatcher;
import com.obbevio.blurt_core.platform.fabric.FabricPlatform;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The loader-agnostic boundary for the mod's "side" concerns: registration, creative-tab
 * population, lifecycle and gameplay events, networking and environment queries.
 *
 * <p>Gameplay code goes through this interface; loader calls and imports stay in the
 * loader-specific implementation packages.
 */
public interface Platform {

    /** The active loader's implementation. */
    Platform I = new FabricPlatform();

    /**
     * Registers one registry's entries in a single pass through a {@link Registrar}.
     * {@link Registrar#register} hands back the registered value, so entries can still be
     * referenced afterwards.
     */
    <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<Registrar<T>> group);

    /** Declares an entity type as a creature: the baseline attributes it spawns with. */
    void registerAttributes(Supplier<? extends EntityType<? extends LivingEntity>> type,
            Supplier<AttributeSupplier.Builder> registerAttributes);

    /**
     * Appends items to a creative tab; deferring through the supplier lets them name items
     * registered elsewhere without caring about registration order.
     */
    void addToTab(ResourceKey<CreativeModeTab> tab, Supplier<List<ItemLike>> items);

    // ---- lifecycle and events ----

    /** Runs once per server tick, after the world has ticked. */
    void onServerTickEnd(Consumer<MinecraftServer> listener);

    /** Runs every server tick, per world, after the world has ticked. */
    void onLevelTickEnd(Consumer<ServerLevel> listener);

    /** The server has fully shut down. */
    void onServerStopped(Consumer<MinecraftServer> listener);

    /** A block has just been broken by a player. */
    void onBlockBroken(BlockBroken listener);

    /** A player has right-clicked a block; unclaimed use falls through to vanilla. */
    void onBlockUse(BlockUse listener);

    /** A player has finished joining a world, local or dedicated. */
    void onJoin(Consumer<ServerPlayer> listener);

    /** A player has left a world, local or dedicated. */
    void onLeave(Consumer<ServerPlayer> listener);

    /** Player broke a block. */
    @FunctionalInterface interface BlockBroken {
        /**
         * Runs after the block is gone. state and blockEntity are the values from before the
         * break, and blockEntity is null for blocks that had none.
         */
        void onBroken(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    /** Player right-clicked a block. */
    @FunctionalInterface interface BlockUse {
        /** @return a non-{@code PASS} result claims the click. */
        InteractionResult onUse(Player player, Level level, InteractionHand hand, BlockHitResult hit);
    }

    /** Adds commands; called whenever the command tree is (re)built. */
    void commands(CommandRegistration listener);

    /** @see #commands */
    @FunctionalInterface interface CommandRegistration {
        /**
         * type says which environment the tree is built for. This can be called more than once, so
         * don't keep state that assumes a single call.
         */
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                Commands.CommandSelection type);
    }

    /** Appends pools to a built-in loot table as it loads; other tables are left untouched. */
    void modifyBuiltinLoot(LootModifier listener);

    /** @see #modifyBuiltinLoot */
    @FunctionalInterface interface LootModifier {
        /**
         * tableId names the table being loaded. Call addPool once per pool; each call appends a
         * pool and nothing is replaced.
         */
        void modify(Identifier tableId, Consumer<LootPool.Builder> addPool);
    }

    // ---- networking ----

    /** A channel only sent to the client. */
    <T extends ModPacket> void clientboundPacket(ModPacketType<T> type);

    /** A channel only sent to the server; the handler runs against the sending player. */
    <T extends ModPacket> void serverboundPacket(ModPacketType<T> type,
            BiConsumer<T, ServerPlayer> packetHandler);

    /**
     * Sends on the packet's channel. Check canSendTo first for players whose client may not handle
     * it.
     */
    void sendToPlayer(ServerPlayer player, ModPacket packet);

    /** Whether the player's client has a handler for this channel. */
    boolean canSendTo(ServerPlayer player, ModPacketType<?> type);

    // ---- environment ----

    /** The loader's config directory. */
    Path configDir();

    /** Whether a mod is installed — the gate behind optional integrations. */
    boolean modLoaded(String modId);
}
