package WelneTo;

/** A packet of the MySQL client/server protocol: a 3-byte payload length and a sequence id ahead of the payload. */
public class Packet {
  protected int payloadLength;
  protected int sequenceId;

  protected void readHeader(PacketReader reader) {
    payloadLength = reader.readUInt16() | reader.readUInt8() << 16;
    sequenceId = reader.readUInt8();
  }
}
