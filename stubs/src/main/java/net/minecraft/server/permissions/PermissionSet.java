package net.minecraft.server.permissions;

/** Stand-in for a player's permissions: an operator level, 0 for none. */
public record PermissionSet(int level) {
    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
