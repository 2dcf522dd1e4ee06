package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host's connection between the integrated server and its one client: each payload is encoded
 * with its registered codec and decoded on the other side, then handed to that side's receiver.
 */
public final class Network {
    /** Receivers on the client and on the server. */
    public static final Side CLIENT = new Side();
    public static final Side SERVER = new Side();

    private Network() {}

    public static boolean hasClient(ServerPlayer player) {
        return player == Host.localPlayer();
    }

    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload read = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        if (!hasClient(player)) {
            Host.print("[net] " + payload.type().id() + " sent to " + player.getName().getString() + " (no client here)");
            return;
        }
        CLIENT.deliver(read, player);
    }

    public static void toServer(CustomPacketPayload payload) {
        SERVER.deliver(PayloadTypeRegistry.serverboundPlay().roundTrip(payload), Host.localPlayer());
    }

    /** One side's receivers by payload type. */
    public static final class Side {
        private final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> receivers = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T extends CustomPacketPayload> boolean receive(CustomPacketPayload.Type<T> type,
                BiConsumer<T, ServerPlayer> receiver) {
            return receivers.putIfAbsent(type.id(), (p, s) -> receiver.accept((T) p, s)) == null;
        }

        public boolean has(CustomPacketPayload.Type<?> type) {
            return receivers.containsKey(type.id());
        }

        void deliver(CustomPacketPayload payload, ServerPlayer player) {
            BiConsumer<CustomPacketPayload, ServerPlayer> r = receivers.get(payload.type().id());
            if (r == null) {
                Host.print("[net] no receiver for " + payload.type().id());
                return;
            }
            r.accept(payload, player);
        }
    }
}
