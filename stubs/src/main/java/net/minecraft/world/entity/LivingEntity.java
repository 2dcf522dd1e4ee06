package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's LivingEntity. */
public class LivingEntity extends Entity {
    public LivingEntity(Level level, String name) {
        super(level, name);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Only max health is set, unlike the game's full set of living attributes.
        return AttributeSupplier.builder().add("max_health", 20);
    }
}
