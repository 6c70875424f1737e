package com.brarira.felled.client;

import com.brarira.felled.FelledConfig;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.network.ConfigSyncPacket;
import com.brarira.felled.network.ImpactDustPacket;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Client-side receivers for the mod's packets. The first byte of each packet
 * selects the handler.
 *
 * <p>Kept away from the packet classes because they also load on a dedicated
 * server, where anything touching the client must be unreachable.</p>
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    public static void onClient(byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        // Tag numbers must match what the server writes; an unknown tag is silently ignored.
        switch (buf.readByte()) {
            case 0 -> handleImpactDust(ImpactDustPacket.decode(buf));
            case 1 -> handleConfigSync(ConfigSyncPacket.decode(buf, FelledConfig.SPEC));
        }
    }

    public static void onDisconnect() {
        // Without this, values synced from the last server would outlive the connection.
        FelledConfig.SPEC.clearServer();
    }

    private static void handleConfigSync(ConfigSyncPacket packet) {
        // A null decode applies nothing, leaving the current values in place.
        if (packet != null) FelledConfig.SPEC.applyServer(packet.values());
    }

    private static FallingTreeEntity tree(int id) {
        // There is no level between worlds, and packets arriving then are dropped.
        if (Minecraft.getInstance().level == null) return null;
        return Minecraft.getInstance().level.getEntity(id)
            instanceof FallingTreeEntity tree ? tree : null;
    }

    private static void handleImpactDust(ImpactDustPacket packet) {
        FallingTreeEntity tree = tree(packet.entityId());
        // An unknown or not-yet-tracked entity id produces no dust.
        if (tree == null) return;
        ClientTreeEffects.impactDust(tree, packet.cellId(), packet.dx(), packet.dy(), packet.dz(), packet.strength());
    }
}
