package net.minecraft.world.entity;

/** Stand-in for Minecraft's EntityType: only its identity matters to the host. */
public class EntityType<T extends Entity> {
}
