package com.obbevio.blurt_core.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.blurt_core.BlurtCore;
import com.obbevio.blurt_core.Compat;
import com.obbevio.blurt_core.Game;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootPool;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The loader-neutral API over Fabric API, on the stand-in game. */
class PlatformTest {
    private final List<String> seen = new CopyOnWriteArrayList<>();

    record Note(String text) implements ModPacket {
        static final ModPacketType<Note> TYPE = new ModPacketType<>(new CustomPacketPayload.Type<>(BlurtCore.id("note")),
                StreamCodec.of((b, n) -> b.writeUtf(n.text()), b -> new Note(b.readUtf())));

        @Override
        public CustomPacketPayload.Type<Note> type() {
            return TYPE.type();
        }
    }

    @Test
    void registersIntoKnownRegistriesOnly() {
        Game.voice();
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, BlurtCore.id("tuning_fork"));
        Item[] item = new Item[1];
        Platform.I.register(Registries.ITEM, r -> item[0] = r.register(key, new Item(Compat.itemProperties(key))));
        assertSame(item[0], BuiltInRegistries.ITEM.getValue(key));
        assertEquals("item.blurt_core.tuning_fork", item[0].getDescriptionId());
        assertThrows(IllegalArgumentException.class, () -> Platform.I.register(
                ResourceKey.createRegistryKey(Compat.mc("sounds")), r -> seen.add("ran")));
        assertTrue(seen.isEmpty());
    }

    @Test
    void eventsReachTheirListeners() {
        Game.voice();
        Platform.I.onServerTickEnd(s -> seen.add("server tick"));
        Platform.I.onLevelTickEnd(l -> seen.add("level tick " + l.dimension()));
        Platform.I.onJoin(p -> seen.add("join " + p.getName().getString()));
        Platform.I.onLeave(p -> seen.add("leave " + p.getName().getString()));
        Platform.I.onBlockBroken((level, player, pos, state, be) -> seen.add("broken " + pos.y() + " " + state));
        Platform.I.onBlockUse((player, level, hand, hit) -> hit.getBlockPos().y() == 1 ? InteractionResult.FAIL : InteractionResult.PASS);
        List<String> out = Game.run("tick", "join Sam", "leave Sam", "break 0 5 0", "use 0 1 0", "use 0 2 0");
        assertEquals(List.of("server tick", "level tick minecraft:overworld", "join Sam", "leave Sam",
                "broken 5 Block{minecraft:stone}"), seen);
        assertTrue(out.contains("[world] use 0 1 0: FAIL (claimed)"), out.toString());
        assertTrue(out.contains("[world] use 0 2 0: PASS (vanilla handles it)"), out.toString());
    }

    @Test
    void lootPoolsGoToBuiltInTablesOnly() {
        Game.voice();
        Platform.I.modifyBuiltinLoot((id, addPool) -> addPool.accept(LootPool.lootPool()));
        assertEquals(List.of("[loot] minecraft:chests/igloo (VANILLA): [pool[]]"), Game.run("loot minecraft:chests/igloo"));
        assertEquals(List.of("[loot] pack:chests/igloo (DATA_PACK): []"), Game.run("loot pack:chests/igloo"));
    }

    @Test
    void packetsCrossBothWaysWithTheSender() {
        Game.voice();
        assertFalse(ClientPlatform.I.serverHasChannel(Note.TYPE));
        Platform.I.serverboundPacket(Note.TYPE, (note, player) -> {
            seen.add("server " + note.text() + " from " + player.getName().getString());
            assertSame(Host.localPlayer(), player);
        });
        assertTrue(ClientPlatform.I.serverHasChannel(Note.TYPE));
        ClientPlatform.I.sendToServer(new Note("hi"));
        assertEquals(List.of("server hi from Player"), seen);
    }
}
