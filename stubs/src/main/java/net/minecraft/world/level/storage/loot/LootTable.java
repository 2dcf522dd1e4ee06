package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's loot table builder: the pools a table is made of. */
public class LootTable {
    public static class Builder {
        private final List<LootPool.Builder> pools = new ArrayList<>();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool);
            return this;
        }

        public List<LootPool.Builder> pools() {
            return pools;
        }
    }
}
