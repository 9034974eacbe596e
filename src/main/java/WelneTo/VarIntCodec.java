/*
 * Encodes into its own inherited ByteArrayOutputStream buffer with writeVarInt, and decodes from
 * the array given to the second constructor. readVarInt and readBytes share one read position on
 * that array, so their calls must follow the order of the encoded data.
 */
package WelneTo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** QUIC variable-length integers (RFC 9000 16): the first two bits give the length, 1, 2, 4 or 8 bytes. */
public class VarIntCodec extends ByteArrayOutputStream {
  private ByteBuffer input;

  public VarIntCodec() {
  }

  public VarIntCodec(byte[] bytes) {
    input = ByteBuffer.wrap(bytes);
  }

  public void writeVarInt(long value) {
    if (value < 0 || value >= 1L << 62) {
      throw new IllegalArgumentException("Not a QUIC variable-length integer: " + value);
    }
    // log is the length as a power of two: 300 is below 1 << 14, so log is 1 and two bytes are
    // written, 0x41 then 0x2C, with the first byte carrying 1 << 6.
    int log = value < 1 << 6 ? 0 : value < 1 << 14 ? 1 : value < 1 << 30 ? 2 : 3;
    for (int i = (1 << log) - 1; i >= 0; i--) {
      write((int) (value >>> 8 * i) | (i == (1 << log) - 1 ? log << 6 : 0));
    }
  }

  public long readVarInt() {
    int first = input.get() & 0xff;
    long value = first & 0x3f;
    for (int i = (1 << (first >> 6)) - 1; i > 0; i--) {
      value = value << 8 | input.get() & 0xff;
    }
    return value;
  }

  public byte[] readBytes(int count) {
    byte[] bytes = new byte[count];
    input.get(bytes);
    return bytes;
  }
}
