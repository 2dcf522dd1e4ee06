package net.minecraft.world;

/** Stand-in for Minecraft's InteractionResult; anything but PASS claims the interaction. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS
}
