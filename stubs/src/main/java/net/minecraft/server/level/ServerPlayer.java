package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

import standin.Host;

/** Stand-in for a player on the server; only the host's own player has a client here. */
public class ServerPlayer extends Player {
    private final ServerLevel level;
    private volatile int opLevel;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.level = level;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    public PermissionSet permissions() {
        return new PermissionSet(opLevel);
    }

    /** The host's op and deop. */
    public void setOpLevel(int opLevel) {
        this.opLevel = opLevel;
    }

    public void sendSystemMessage(Component message) {
        Host.toPlayer(this, message.getString());
    }
}
