/*
 * Carries config values in a flat list whose element kinds follow the spec's value kinds. Booleans
 * are written as booleans, integers as VarInts, and anything else as a double.
 */
package com.brarira.felled.network;

import com.brarira.felled.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

// Field values in spec index order; encode(), of() and decode() all walk the same order.
public record ConfigSyncPacket(List<Object> values) implements FelledMessage {

    public static ConfigSyncPacket of(ConfigSpec spec) {
        List<Object> values = new ArrayList<>();
        // Takes each value's local() value in spec order.
        for (ConfigSpec.Value<?> value : spec.values()) values.add(value.local());
        return new ConfigSyncPacket(values);
    }

    @Override
    public void encode(FriendlyByteBuf buf) {
        // The count goes first so that decode can reject a spec of another length.
        buf.writeVarInt(values.size());
        for (Object value : values) {
            if (value instanceof Boolean b) buf.writeBoolean(b);
            else if (value instanceof Integer i) buf.writeVarInt(i);
            else buf.writeDouble((double) value);
        }
    }

    // null when the received value count doesn't match the spec.
    public static ConfigSyncPacket decode(FriendlyByteBuf buf, ConfigSpec spec) {
        int count = buf.readVarInt();
        // A count mismatch is caught before any value is read.
        if (count != spec.values().size()) return null;
        List<Object> values = new ArrayList<>(count);
        for (ConfigSpec.Value<?> value : spec.values()) {
            if (value instanceof ConfigSpec.BooleanValue) values.add(buf.readBoolean());
            else if (value instanceof ConfigSpec.IntValue) values.add(buf.readVarInt());
            else values.add(buf.readDouble());
        }
        return new ConfigSyncPacket(values);
    }
}
