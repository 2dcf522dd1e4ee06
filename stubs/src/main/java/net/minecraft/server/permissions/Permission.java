package net.minecraft.server.permissions;

/** Stand-in for a permission: the operator level that grants it. */
public record Permission(int level) {
}
