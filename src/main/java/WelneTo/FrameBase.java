package WelneTo;

/** An HTTP/3 frame (RFC 9114 7.1): its type and its payload's length as QUIC variable-length integers, then the payload. */
public abstract class FrameBase {
  protected long type;
  protected byte[] payload;

  protected void setPayload(byte[] value) {
    payload = value;
  }

  protected abstract void encodePayload();

  protected abstract void decodePayload();

  public byte[] encode() {
    encodePayload();
    VarIntCodec codec = new VarIntCodec();
    codec.writeVarInt(type);
    codec.writeVarInt(payload.length);
    codec.writeBytes(payload);
    return codec.toByteArray();
  }

  /** Reads a whole frame of this frame's type. */
  public void decode(byte[] frame) {
    VarIntCodec codec = new VarIntCodec(frame);
    long frameType = codec.readVarInt();
    if (frameType != type) {
      throw new IllegalArgumentException("An HTTP/3 frame of type " + frameType + ", not " + type);
    }
    setPayload(codec.readBytes((int) codec.readVarInt()));
    decodePayload();
  }
}
