package net.fabricmc.fabric.api.loot.v3;

/** Stand-in for Fabric API's loot table origin. */
public enum LootTableSource {
    VANILLA(true),
    MOD(true),
    DATA_PACK(false),
    REPLACED(false);

    private final boolean builtin;

    LootTableSource(boolean builtin) {
        this.builtin = builtin;
    }

    /** Shipped with the game or a mod, not from a data pack. */
    public boolean isBuiltin() {
        return builtin;
    }
}
