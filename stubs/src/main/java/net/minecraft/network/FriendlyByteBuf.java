// Stand-in for the game's packet buffer: a netty ByteBuf with the game's varints and length-prefixed byte arrays.
package net.minecraft.network;
import io.netty.buffer.ByteBuf;
/**
 * This stub wraps a ByteBuf instead of extending it as the game's class does, so callers only get
 * the methods written here.
 */
public class FriendlyByteBuf {
  private final ByteBuf source;
  public FriendlyByteBuf(ByteBuf source) { this.source = source; }
  public FriendlyByteBuf writeVarInt(int value) {
    while ((value & ~0x7F) != 0) { source.writeByte(value & 0x7F | 0x80); value >>>= 7; }
    source.writeByte(value); return this;
  }
  public int readVarInt() {
    int value = 0;
    for (int shift = 0; shift < 35; shift += 7) { byte b = source.readByte(); value |= (b & 0x7F) << shift; if ((b & 0x80) == 0) return value; }
    throw new IllegalStateException("VarInt too big");
  }
  public ByteBuf writeBoolean(boolean value) { return source.writeBoolean(value); }
  public ByteBuf writeDouble(double value) { return source.writeDouble(value); }
  public ByteBuf writeFloat(float value) { return source.writeFloat(value); }
  public ByteBuf writeByte(int value) { return source.writeByte(value); }
  public boolean readBoolean() { return source.readBoolean(); }
  public double readDouble() { return source.readDouble(); }
  public float readFloat() { return source.readFloat(); }
  public byte readByte() { return source.readByte(); }
  public int readableBytes() { return source.readableBytes(); }
  public ByteBuf readBytes(byte[] dest) { return source.readBytes(dest); }
  public FriendlyByteBuf writeByteArray(byte[] data) { writeVarInt(data.length); source.writeBytes(data); return this; }
  public byte[] readByteArray() {
    int length = readVarInt();
    if (length < 0 || length > readableBytes()) throw new IllegalStateException("ByteArray with size " + length + " is bigger than the " + readableBytes() + " readable bytes");
    byte[] data = new byte[length]; source.readBytes(data); return data;
  }
}
