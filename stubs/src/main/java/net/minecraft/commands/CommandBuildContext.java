package net.minecraft.commands;

/** Stand-in for the registries a command tree is built against; the stand-in has none. */
public final class CommandBuildContext {
}
