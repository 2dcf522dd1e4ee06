package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's creative tab: the host lists what its Output received. */
public class CreativeModeTab {
    public interface Output {
        void accept(ItemLike item);
    }
}
