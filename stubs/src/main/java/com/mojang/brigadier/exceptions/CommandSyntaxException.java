package com.mojang.brigadier.exceptions;

/** Stand-in for brigadier's command failure; its message is what the player is shown. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
