package net.minecraft.server;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/** Stand-in for the integrated server of a single-player game: one level and a player list. */
public class MinecraftServer {
    private final PlayerList players = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this, Identifier.withDefaultNamespace("overworld"));

    public boolean isDedicatedServer() {
        return false;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld);
    }
}
