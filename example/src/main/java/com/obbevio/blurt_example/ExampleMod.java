package com.obbevio.blurt_example;

import com.obbevio.blurt_core.Compat;
import com.obbevio.blurt_core.platform.ModPacket;
import com.obbevio.blurt_core.platform.ModPacketType;
import com.obbevio.blurt_core.platform.Platform;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootPool;

import net.fabricmc.api.ModInitializer;

/** A dependent mod: one call of each Platform and Compat member, printing what the callbacks get. */
public class ExampleMod implements ModInitializer {
    static final String ID = "blurt_example";
    static Item whistle;
    static EntityType<LivingEntity> echo;

    /** Client to server: a word; server to client: the answer. */
    record Ping(String text) implements ModPacket {
        static final ModPacketType<Ping> TYPE = new ModPacketType<>(new CustomPacketPayload.Type<>(id("ping")),
                StreamCodec.of((b, p) -> b.writeUtf(p.text()), b -> new Ping(b.readUtf())));

        @Override
        public CustomPacketPayload.Type<Ping> type() {
            return TYPE.type();
        }
    }

    record Pong(String text) implements ModPacket {
        static final ModPacketType<Pong> TYPE = new ModPacketType<>(new CustomPacketPayload.Type<>(id("pong")),
                StreamCodec.of((b, p) -> b.writeUtf(p.text()), b -> new Pong(b.readUtf())));

        @Override
        public CustomPacketPayload.Type<Pong> type() {
            return TYPE.type();
        }
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(ID, path);
    }

    static void say(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    public void onInitialize() {
        Platform p = Platform.I;
        say("config dir " + p.configDir() + ", blurt_core loaded: " + p.modLoaded("blurt_core"));

        ResourceKey<Item> whistleKey = ResourceKey.create(Registries.ITEM, id("whistle"));
        ResourceKey<Block> speakerKey = ResourceKey.create(Registries.BLOCK, id("speaker"));
        p.register(Registries.ITEM, r -> whistle = r.register(whistleKey, new Item(Compat.itemProperties(whistleKey))));
        Block speaker = registerBlock(p, speakerKey);
        p.register(Registries.ITEM, r -> r.register(id("speaker"),
                new Item(Compat.blockItemProperties(ResourceKey.create(Registries.ITEM, id("speaker"))))));
        p.register(Registries.ENTITY_TYPE, r -> echo = r.register(id("echo"), new EntityType<>()));
        say("registered " + whistle.getDescriptionId() + ", " + speaker.getDescriptionId());
        p.registerAttributes(() -> echo, LivingEntity::createLivingAttributes);
        p.addToTab(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Compat.mc("tools_and_utilities")),
                () -> List.of(whistle));

        int[] ticks = new int[2];
        p.onServerTickEnd(server -> {
            if (ticks[0]++ == 0) say("server tick end, players: " + server.getPlayerList().getPlayerCount());
        });
        p.onLevelTickEnd(level -> {
            if (ticks[1]++ == 0) say("level tick end: " + level.dimension());
        });
        p.onServerStopped(server -> say("server stopped"));
        p.onJoin(player -> say("joined: " + player.getName().getString()));
        p.onLeave(player -> say("left: " + player.getName().getString()));
        p.onBlockBroken((level, player, pos, state, blockEntity) ->
                say("broken by " + player.getName().getString() + " at " + pos + ": " + state + ", " + blockEntity));
        // Blocks at height 64 are the example's to use; others fall through to the game.
        p.onBlockUse((player, level, hand, hit) -> {
            say("use by " + player.getName().getString() + " with " + hand + " at " + hit.getBlockPos());
            return hit.getBlockPos().y() == 64 ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });
        p.commands((dispatcher, context, selection) -> dispatcher.register(Commands.literal("example")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("example command, built for " + selection), false);
                    return 1;
                })));
        p.modifyBuiltinLoot((table, addPool) -> {
            say("loot table " + table);
            addPool.accept(LootPool.lootPool().add(whistle));
        });
        p.clientboundPacket(Pong.TYPE);
        p.serverboundPacket(Ping.TYPE, (ping, player) -> {
            say("server got " + ping + " from " + player.getName().getString()
                    + "; client takes pong: " + p.canSendTo(player, Pong.TYPE));
            p.sendToPlayer(player, new Pong(ping.text().toUpperCase()));
        });
    }

    private static Block registerBlock(Platform p, ResourceKey<Block> key) {
        Block[] block = new Block[1];
        p.register(Registries.BLOCK, r -> block[0] = r.register(key, new Block(Compat.blockProperties(key))));
        return block[0];
    }
}
