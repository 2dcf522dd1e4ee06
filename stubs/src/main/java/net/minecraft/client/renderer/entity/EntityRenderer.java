package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Stand-in for the game's entity renderer; the stand-in renders no entities. */
public class EntityRenderer<T extends Entity> {
    public EntityRenderer(EntityRendererProvider.Context context) {
    }
}
