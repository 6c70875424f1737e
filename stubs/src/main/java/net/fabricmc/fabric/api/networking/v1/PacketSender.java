// Stand-in for Fabric API's packet sender handed to connection events.
package net.fabricmc.fabric.api.networking.v1;
import net.minecraft.network.protocol.Packet;
public interface PacketSender { void sendPacket(Packet<?> packet); }
