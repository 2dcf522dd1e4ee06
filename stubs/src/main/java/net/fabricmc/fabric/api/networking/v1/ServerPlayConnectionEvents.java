package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Stand-in for Fabric API's server connection events. */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    /**
     * Fabric API also has INIT, fired before JOIN; this stub lacks it.
     */
    public static final Event<Join> JOIN = new Event<>(ls -> (h, s, m) -> ls.forEach(l -> l.onPlayReady(h, s, m)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (h, m) -> ls.forEach(l -> l.onPlayDisconnect(h, m)));

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
