package net.minecraft.network;
import io.netty.buffer.ByteBuf;
public class FriendlyByteBuf {
  public FriendlyByteBuf(ByteBuf source) {}
  public FriendlyByteBuf writeVarInt(int value) { throw null; }
  public int readVarInt() { throw null; }
  public ByteBuf writeBoolean(boolean value) { throw null; }
  public ByteBuf writeDouble(double value) { throw null; }
  public ByteBuf writeFloat(float value) { throw null; }
  public ByteBuf writeByte(int value) { throw null; }
  public boolean readBoolean() { throw null; }
  public double readDouble() { throw null; }
  public float readFloat() { throw null; }
  public byte readByte() { throw null; }
  public int readableBytes() { throw null; }
  public ByteBuf readBytes(byte[] dest) { throw null; }
  public FriendlyByteBuf writeByteArray(byte[] data) { throw null; }
  public byte[] readByteArray() { throw null; }
}
