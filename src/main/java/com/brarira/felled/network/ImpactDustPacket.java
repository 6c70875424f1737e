/*
 * Dust impact message: the entity and cell ids as VarInts, followed by the dx, dy and dz floats
 * and a strength float.
 */
package com.brarira.felled.network;

import net.minecraft.network.FriendlyByteBuf;

public record ImpactDustPacket(int entityId, int cellId, float dx, float dy, float dz, float strength)
        implements FelledMessage {

    @Override
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(cellId);
        buf.writeFloat(dx);
        buf.writeFloat(dy);
        buf.writeFloat(dz);
        buf.writeFloat(strength);
    }

    /**
     * Reads the fields in the same order encode writes them, since the stream has no field
     * markers.
     */
    public static ImpactDustPacket decode(FriendlyByteBuf buf) {
        return new ImpactDustPacket(buf.readVarInt(), buf.readVarInt(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
