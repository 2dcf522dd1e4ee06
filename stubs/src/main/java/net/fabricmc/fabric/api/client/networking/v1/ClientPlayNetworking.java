package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.Network;

/** Stand-in for Fabric API's client networking, over the host's in-process connection. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return Network.CLIENT.receive(type, (payload, player) -> handler.receive(payload, () -> Minecraft.getInstance()));
    }

    public static void send(CustomPacketPayload payload) {
        Network.toServer(payload);
    }

    /** Whether the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Network.SERVER.has(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Unlike Fabric's, this context has no responseSender().
     */
    @FunctionalInterface
    public interface Context {
        Minecraft client();

        default LocalPlayer player() {
            return client().player;
        }
    }
}
