// Stand-in for the game's custom payload channel: encodes with the registered codec and hands the decoded payload to the client.
package host;
import io.netty.buffer.Unpooled; import net.minecraft.network.RegistryFriendlyByteBuf; import net.minecraft.network.codec.StreamCodec; import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import java.util.HashMap; import java.util.Map; import java.util.TreeMap; import java.util.function.Consumer;
public final class Payloads {
  public static final Map<String, Integer> RECEIVED = new TreeMap<>();
  private static final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new HashMap<>();
  private static final Map<String, Consumer<?>> RECEIVERS = new HashMap<>();
  public static <T extends CustomPacketPayload> void registerCodec(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) { CODECS.put(type.id().toString(), codec); }
  public static <T extends CustomPacketPayload> void registerReceiver(CustomPacketPayload.Type<T> type, Consumer<T> receiver) { RECEIVERS.put(type.id().toString(), receiver); }
  @SuppressWarnings("unchecked")
  public static void deliver(CustomPacketPayload payload) {
    String channel = payload.type().id().toString();
    StreamCodec<? super RegistryFriendlyByteBuf, Object> codec = (StreamCodec<? super RegistryFriendlyByteBuf, Object>) CODECS.get(channel);
    if (codec == null) return;
    // Encodes and decodes at once on the calling thread, where the game decodes on the receiving
    // side of a connection.
    RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
    codec.encode(buf, payload);
    Object decoded = codec.decode(buf);
    count(channel);
    Consumer<Object> receiver = (Consumer<Object>) RECEIVERS.get(channel);
    if (receiver != null) receiver.accept(decoded);
  }
  public static void count(String channel) { RECEIVED.merge(channel, 1, Integer::sum); }
}
