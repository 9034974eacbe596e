package WelneTo;

/** The bytes of a MySQL protocol packet being written. */
public class PacketWriter extends java.io.ByteArrayOutputStream {
  public int length() {
    return count;
  }
}
