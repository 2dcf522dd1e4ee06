package net.minecraft.core;

/** Stand-in for Minecraft's HolderLookup; the host has no data-driven registries to look up. */
public interface HolderLookup {
    interface Provider {
    }
}
