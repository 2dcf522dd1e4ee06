package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for Fabric API's server tick events. */
public final class ServerTickEvents {
    private ServerTickEvents() {}

    /**
     * Fabric API also has START_SERVER_TICK and start-of-level ticks; only end ticks here.
     */
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(ls -> s -> ls.forEach(l -> l.onEndTick(s)));
    public static final Event<EndWorldTick> END_LEVEL_TICK = new Event<>(ls -> w -> ls.forEach(l -> l.onEndTick(w)));

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndWorldTick {
        void onEndTick(ServerLevel level);
    }
}
