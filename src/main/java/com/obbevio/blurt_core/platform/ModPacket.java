package com.obbevio.blurt_core.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Marker for a packet this mod sends; {@link ModPacketType} pairs its payload type with its codec.
 * Register with {@link Platform#clientboundPacket} / {@link Platform#serverboundPacket} and
 * route with {@link Platform#sendToPlayer} / {@link ClientPlatform#sendToServer}.
 */
public interface ModPacket extends CustomPacketPayload {
}
