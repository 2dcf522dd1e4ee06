package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Fabric API's block break events. */
public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /**
     * Fabric API also has BEFORE, which can cancel a break, and CANCELED; only AFTER here.
     */
    public static final Event<After> AFTER = new Event<>(ls -> (w, p, pos, s, be) -> ls.forEach(l -> l.afterBlockBreak(w, p, pos, s, be)));

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
