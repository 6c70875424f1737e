/*
 * Checks the mod's two message types as framed bytes: a leading type byte, 0 for ImpactDustPacket
 * and 1 for ConfigSyncPacket, then the message's own encoding. Config sync goes through
 * ClientPacketHandlers.onClient and must override FelledConfig values until onDisconnect. Unknown
 * types and config lists of the wrong length change nothing.
 */
package com.brarira.felled.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brarira.felled.FelledConfig;
import com.brarira.felled.client.ClientPacketHandlers;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessagesTest {
    @AfterEach
    void clear() {
        // Drops served config so that one test's sync cannot leak into the next.
        FelledConfig.SPEC.clearServer();
    }

    /**
     * Writes the type byte, then the message, and returns every readable byte.
     */
    private static byte[] bytes(int type, FelledMessage message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type);
        message.encode(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    @Test
    void impactDustGoesOnTheWireAsVarintsThenFourFloats() {
        byte[] data = bytes(0, new ImpactDustPacket(300, 2, 0f, -1f, 0.5f, 7.25f));
        FriendlyByteBuf expected = new FriendlyByteBuf(Unpooled.buffer());
        expected.writeByte(0);
        // 300 as a varint: its low seven bits are 44, and the continue bit makes 0xAC; then 300 >>
        // 7 = 2 ends it.
        expected.writeByte(0xAC);
        expected.writeByte(0x02);
        // 2 fits in a single varint byte.
        expected.writeByte(2);
        expected.writeFloat(0f);
        expected.writeFloat(-1f);
        expected.writeFloat(0.5f);
        expected.writeFloat(7.25f);
        byte[] want = new byte[expected.readableBytes()];
        expected.readBytes(want);
        assertArrayEquals(want, data);

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        // Skips the type byte, which decode does not read.
        buf.readByte();
        assertEquals(new ImpactDustPacket(300, 2, 0f, -1f, 0.5f, 7.25f), ImpactDustPacket.decode(buf));
    }

    @Test
    void configSyncCarriesEveryValueAndIsPinnedUntilDisconnect() {
        // Starts from the current values so the list has the spec's exact length, then changes
        // three entries by index.
        List<Object> served = new ArrayList<>(ConfigSyncPacket.of(FelledConfig.SPEC).values());
        // Index 0 is REQUIRE_AXE, as the asserts below show.
        served.set(0, true);
        int maxLogs = FelledConfig.SPEC.values().indexOf(FelledConfig.MAX_LOGS);
        served.set(maxLogs, 7);
        int gravity = FelledConfig.SPEC.values().indexOf(FelledConfig.GRAVITY_MULTIPLIER);
        served.set(gravity, 2.5);
        ClientPacketHandlers.onClient(bytes(1, new ConfigSyncPacket(served)));

        assertEquals(true, FelledConfig.REQUIRE_AXE.get());
        assertEquals(7, FelledConfig.MAX_LOGS.get());
        assertEquals(2.5, FelledConfig.GRAVITY_MULTIPLIER.get());
        // local() still gives the client's own false under the served true.
        assertEquals(false, FelledConfig.REQUIRE_AXE.local());
        ClientPacketHandlers.onDisconnect();
        assertEquals(false, FelledConfig.REQUIRE_AXE.get());
        // After disconnect, MAX_LOGS falls back to its local 400.
        assertEquals(400, FelledConfig.MAX_LOGS.get());
    }

    @Test
    void unknownMessagesAndConfigOfAnotherLengthAreIgnored() {
        // Type 5 is not a known message and must be ignored without error.
        ClientPacketHandlers.onClient(new byte[] {5, 1, 2});
        // Two values do not match the spec's length, so none of them are applied.
        ClientPacketHandlers.onClient(bytes(1, new ConfigSyncPacket(List.of(true, 1))));
        assertEquals(false, FelledConfig.REQUIRE_AXE.get());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes(1, new ConfigSyncPacket(List.of(true)))));
        buf.readByte();
        assertNull(ConfigSyncPacket.decode(buf, FelledConfig.SPEC));
    }
}
