package net.minecraft.world.level;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Level: one named dimension. */
public class Level {
    private final Identifier dimension;

    public Level(Identifier dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns an Identifier where the game returns a ResourceKey.
     */
    public Identifier dimension() {
        return dimension;
    }

    @Override
    public String toString() {
        return "Level[" + dimension + "]";
    }
}
