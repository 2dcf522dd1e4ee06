package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's loot pool: a list of item entries. */
public class LootPool {
    public static Builder lootPool() {
        return new Builder();
    }

    public static class Builder {
        private final List<ItemLike> entries = new ArrayList<>();

        /**
         * Takes items directly; Minecraft's pool builders add loot entry builders.
         */
        public Builder add(ItemLike item) {
            entries.add(item);
            return this;
        }

        @Override
        public String toString() {
            return "pool" + entries.stream().map(i -> String.valueOf(BuiltInRegistries.ITEM.getKey(i.asItem()))).toList();
        }
    }
}
