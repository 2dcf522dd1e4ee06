package net.minecraft.world.level.block.state;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's BlockBehaviour: a block needs properties that carry its key. */
public abstract class BlockBehaviour {
    private final String descriptionId;

    protected BlockBehaviour(Properties properties) {
        Objects.requireNonNull(properties.id, "Block id not set");
        // Always block.ns.path here; the game's Properties can override the description id.
        this.descriptionId = "block." + properties.id.identifier().namespace() + "." + properties.id.identifier().path();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public static class Properties {
        private ResourceKey<Block> id;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }
    }
}
