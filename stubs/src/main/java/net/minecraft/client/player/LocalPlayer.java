package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

import standin.Host;

/** Stand-in for the client's player: system messages show as chat on standard output. */
public class LocalPlayer {
    public void sendSystemMessage(Component message) {
        Host.print("[chat] " + message.getString());
    }
}
