package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for a player's server-side connection. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
