package net.minecraft.client.multiplayer;

/** Stand-in for the client's connection to a server. */
public class ClientPacketListener {
}
