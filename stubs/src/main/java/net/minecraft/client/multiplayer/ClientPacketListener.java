// Stand-in for Minecraft's client connection handler; packets handle themselves against it.
package net.minecraft.client.multiplayer;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
public class ClientPacketListener implements ClientGamePacketListener {}
