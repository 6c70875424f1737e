/*
 * Encodes a message into a byte array: one byte holding its class index in TO_CLIENT, then the
 * message's own fields. It sends that array to one player or to everyone tracking an entity. A
 * replaceable factory wraps the bytes into the outgoing packet, and a null packet from it means
 * nothing is sent.
 */
package com.brarira.felled.network;

import com.brarira.felled.Felled;
import com.brarira.felled.FelledConfig;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// Every message packs as [typeIndex][payload].
public final class FelledNetwork {

    public static final Identifier CHANNEL = Felled.id("main");

    // Client-bound order is part of the wire format; append, never reorder.
    static final List<Class<? extends FelledMessage>> TO_CLIENT = List.of(
        ImpactDustPacket.class, ConfigSyncPacket.class);

    // Wraps encoded bytes into the packet sent to clients; replaceable via setClientbound.
    private static Function<byte[], Packet<? super ClientGamePacketListener>> clientbound =
        data -> new ClientboundCustomPayloadPacket(new FelledPayload(data));

    private FelledNetwork() {}

    public static void setClientbound(Function<byte[], Packet<? super ClientGamePacketListener>> factory) {
        clientbound = factory;
    }

    private static byte[] bytes(List<Class<? extends FelledMessage>> types, FelledMessage message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The index is written as one byte. For example, ImpactDustPacket is 0 and
        // ConfigSyncPacket is 1.
        buf.writeByte(types.indexOf(message.getClass()));
        message.encode(buf);
        // Copies exactly the readable bytes, the index plus the payload, into an array of that
        // size.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public static void sendToPlayer(ServerPlayer player, FelledMessage message) {
        Packet<?> packet = clientbound.apply(bytes(TO_CLIENT, message));
        // A factory set through setClientbound may return null, which skips the send.
        if (packet != null) player.connection.send(packet);
    }

    public static void sendConfig(ServerPlayer player) {
        sendToPlayer(player, ConfigSyncPacket.of(FelledConfig.SPEC));
    }

    public static void sendConfig(MinecraftServer server) {
        // Builds a separate packet for each player in the player list.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendConfig(player);
    }

    public static void sendToTracking(Entity entity, FelledMessage message) {
        // Entities whose level is not a ServerLevel are ignored, so nothing is sent from the
        // client side.
        if (!(entity.level() instanceof ServerLevel level)) return;
        Packet<? super ClientGamePacketListener> packet = clientbound.apply(bytes(TO_CLIENT, message));
        if (packet != null) level.getChunkSource().sendToTrackingPlayers(entity, packet);
    }
}
