package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.Network;

/** Stand-in for Fabric API's server networking, over the host's in-process connection. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return Network.SERVER.receive(type, (payload, player) -> handler.receive(payload, () -> player));
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Network.toClient(player, payload);
    }

    /** Whether the player's client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return Network.hasClient(player) && Network.CLIENT.has(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Unlike Fabric's, this context gives only the player, with no server() or responseSender().
     */
    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}
