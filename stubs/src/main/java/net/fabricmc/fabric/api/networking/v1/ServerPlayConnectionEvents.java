// Stand-in for Fabric API's server play connection events.
package net.fabricmc.fabric.api.networking.v1;
import net.fabricmc.fabric.api.event.Event; import net.minecraft.server.MinecraftServer; import net.minecraft.server.network.ServerGamePacketListenerImpl;
public final class ServerPlayConnectionEvents {
  /**
   * Fabric API also has INIT and DISCONNECT events, which this stub leaves out.
   */
  public static final Event<Join> JOIN = new Event<>(ls -> (h, s, m) -> ls.forEach(x -> x.onPlayReady(h, s, m)));
  public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
}
