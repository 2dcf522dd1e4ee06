package net.minecraft.server.permissions;

/** Stand-in for the game's permissions. */
public final class Permissions {
    private Permissions() {}

    /** Game-master commands: operator level 2. */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
}
