package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

/** Stand-in for Fabric API's default attributes: what each living entity type spawns with. */
public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {}

    public static final Map<EntityType<?>, AttributeSupplier.Builder> ATTRIBUTES = new ConcurrentHashMap<>();

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        // Fabric builds the supplier at registration; this stub keeps the unbuilt builder.
        ATTRIBUTES.put(type, builder);
    }
}
