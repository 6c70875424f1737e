// Stand-in for the game's custom payload channel: encodes with the registered codec and hands the decoded payload to the client.
package host;
import net.minecraft.network.RegistryFriendlyByteBuf; import net.minecraft.network.codec.StreamCodec; import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import java.util.Map; import java.util.function.Consumer;
public final class Payloads {
  public static final Map<String, Integer> RECEIVED = null;
  public static <T extends CustomPacketPayload> void registerCodec(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { throw null; }
  public static <T extends CustomPacketPayload> void registerReceiver(CustomPacketPayload.Type<T> type, Consumer<T> receiver) { throw null; }
  public static void deliver(CustomPacketPayload payload) { throw null; }
  public static void count(String channel) { throw null; }
}
