/*
 * Wraps raw message bytes in a custom payload on FelledNetwork.CHANNEL. Its codec writes and reads
 * the array with ByteBufCodecs.BYTE_ARRAY, which prefixes it with its length.
 */
package com.brarira.felled.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FelledPayload(byte[] data) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FelledPayload> TYPE =
        new CustomPacketPayload.Type<>(FelledNetwork.CHANNEL);

    public static final StreamCodec<FriendlyByteBuf, FelledPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.BYTE_ARRAY, FelledPayload::data, FelledPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE, which identifies the payload by the channel id.
        return TYPE;
    }
}
