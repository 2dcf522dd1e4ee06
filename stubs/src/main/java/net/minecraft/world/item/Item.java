package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's Item: built from properties that must carry the item's key. */
public class Item implements ItemLike {
    private final String descriptionId;

    public Item(Properties properties) {
        this.descriptionId = properties.effectiveDescriptionId();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Item settings; only the id matters to the stand-in. */
    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        /** "item.ns.path", or "block.ns.path" with the block prefix; an unset id is an error. */
        public String effectiveDescriptionId() {
            Objects.requireNonNull(id, "Item id not set");
            return (blockPrefix ? "block." : "item.") + id.identifier().namespace() + "." + id.identifier().path();
        }
    }
}
