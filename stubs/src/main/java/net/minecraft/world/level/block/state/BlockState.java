package net.minecraft.world.level.block.state;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's BlockState: names the block it is a state of. */
public record BlockState(Identifier block) {
    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
