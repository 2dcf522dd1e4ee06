package net.minecraft.client;

/** Stand-in for the frame timer handed to HUD layers. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
