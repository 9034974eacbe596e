package WelneTo;

public class PacketFactory {
  /** A packet that starts with its message number. */
  public static SshPacket create(byte msgType) {
    SshPacket packet = new SshPacket();
    packet.putByte(msgType);
    return packet;
  }
}
