package com.obbevio.blurt_core.platform;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A packet's payload type paired with the codec that writes and reads it; register it with
 * {@link Platform#clientboundPacket} / {@link Platform#serverboundPacket}.
 */
public record ModPacketType<T extends ModPacket>(CustomPacketPayload.Type<T> type,
        StreamCodec<FriendlyByteBuf, T> codec) {
}
