/*
 * Wraps a packet's bytes in a little-endian ByteBuffer and reads them front to back. Each call
 * consumes its bytes and advances one shared position, so calls must follow the packet's field
 * order.
 */
package WelneTo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads the little-endian integers and the bytes of a MySQL protocol packet. */
public class PacketReader {
  private final ByteBuffer buffer;

  public PacketReader(byte[] bytes) {
    buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  public int readUInt8() {
    // Masking turns the signed byte into 0..255, so 0xFF reads as 255, not -1.
    return buffer.get() & 0xff;
  }

  public int readUInt16() {
    return buffer.getShort() & 0xffff;
  }

  public long readUInt32() {
    return buffer.getInt() & 0xffffffffL;
  }

  public byte[] readBytes(int count) {
    byte[] bytes = new byte[count];
    buffer.get(bytes);
    return bytes;
  }

  public int remaining() {
    return buffer.remaining();
  }

  public boolean hasRemaining() {
    return buffer.hasRemaining();
  }
}
