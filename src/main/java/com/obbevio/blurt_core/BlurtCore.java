/*
 * Common setup for the mod. init registers TestListen as a clientbound packet type, then registers
 * the /blurt_core command tree. Its listen branch, gated by isOp, sends the invoking player an
 * "on" packet carrying a one-word language and the rest of the line as words. Its stop branch
 * sends an "off" packet with empty strings and reports success. id puts every identifier the mod
 * builds into its own namespace.
 */
package com.obbevio.blurt_core;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.obbevio.blurt_core.platform.Platform;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlurtCore {
    public static final String MOD_ID = "blurt_core";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private BlurtCore() {}

    public static void records() {}

    public static void init() {
        Platform p = Platform.I;

        // The packet type is registered here, before the commands that send TestListen packets.
        p.clientboundPacket(Packets.TestListen.TYPE);

        p.commands((dispatcher, buildContext, selection) -> dispatcher.register(
                Commands.literal("blurt_core")
                        .then(Commands.literal("listen")
                                .then(Commands.argument("language", StringArgumentType.word())
                                        .then(Commands.argument("words", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // Throws a command exception when the source is not
                                                    // a player, such as the server console, so nothing
                                                    // is sent in that case.
                                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                                    if (!isOp(player)) {
                                                        // A return of 0 tells Brigadier the command did
                                                        // nothing, and the caller gets no feedback message.
                                                        return 0;
                                                    }
                                                    // Because "words" is a greedy string, "yes, no"
                                                    // keeps its spaces; the client splits it on commas.
                                                    Platform.I.sendToPlayer(player, new Packets.TestListen(
                                                            true, StringArgumentType.getString(ctx, "language"),
                                                            StringArgumentType.getString(ctx, "words")));
                                                    return 1;
                                                }))))
                        .then(Commands.literal("stop")
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    Platform.I.sendToPlayer(player, new Packets.TestListen(false, "", ""));
                                    ctx.getSource().sendSuccess(() -> Component.literal("Blurt Core: stopped"), false);
                                    return 1;
                                }))
        ));

        LOGGER.info("{} loaded", MOD_ID);
    }

    /**
     * On an integrated, non-dedicated server with exactly one player online, that player always
     * counts as operator, so a lone singleplayer world passes without permissions. In every other
     * case, including a LAN world with two players, the gamemaster permission decides.
     */
    public static boolean isOp(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!server.isDedicatedServer() && server.getPlayerList().getPlayerCount() == 1) {
            return true;
        }
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * For example, id("test_listen") gives blurt_core:test_listen.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
