package net.fabricmc.fabric.api.loot.v3;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** Stand-in for Fabric API's loot table events, fired as the host loads a table. */
public final class LootTableEvents {
    private LootTableEvents() {}

    public static final Event<Modify> MODIFY = new Event<>(ls -> (k, b, s, r) -> ls.forEach(l -> l.modifyLootTable(k, b, s, r)));

    @FunctionalInterface
    public interface Modify {
        void modifyLootTable(ResourceKey<LootTable> key, LootTable.Builder tableBuilder, LootTableSource source,
                HolderLookup.Provider registries);
    }
}
