package WelneTo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** The strings and integers of the MySQL client/server protocol. */
public class ProtocolIO {
  /** string&lt;EOF&gt;: the rest of the packet. */
  public static String readString(PacketReader reader, Charset charset) {
    return new String(reader.readBytes(reader.remaining()), charset);
  }

  public static int readInt32(PacketReader reader) {
    return (int) reader.readUInt32();
  }

  /** string&lt;NUL&gt;: the text and its terminator, a NUL in the charset. */
  public static void writeString(PacketWriter writer, String text, Charset charset) {
    writer.writeBytes((text + "\0").getBytes(charset));
  }

  /** A string&lt;NUL&gt; whose terminator is terminatorLength zero bytes. */
  public static String readStringWithTerminator(PacketReader reader, Charset charset, int terminatorLength) {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] unit;
    while (!new String(unit = reader.readBytes(terminatorLength), charset).equals("\0")) {
      text.writeBytes(unit);
    }
    return text.toString(charset);
  }
}
