/*
 * Small factories for vanilla identifiers and registry properties. mc builds an identifier in the
 * default namespace. The property helpers attach the given registry key through setId, and block
 * items also take their description prefix from the block.
 */
package com.obbevio.blurt_core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Compat {
    private Compat() {}

    public static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /** Item properties carrying their registry key. */
    public static Item.Properties itemProperties(ResourceKey<Item> key) {
        return new Item.Properties().setId(key);
    }

    public static Item.Properties blockItemProperties(ResourceKey<Item> key) {
        return itemProperties(key).useBlockDescriptionPrefix();
    }

    public static BlockBehaviour.Properties blockProperties(ResourceKey<Block> key) {
        return BlockBehaviour.Properties.of().setId(key);
    }
}
