package WelneTo;

import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/** A message of the SSH connection protocol being built or read (the buffer of sshd-core). */
public class SshPacket extends ByteArrayBuffer {
  public void reset() {
    clear();
  }

  public void writeBytes(byte[] bytes) {
    putRawBytes(bytes);
  }

  public void rewind() {
    rpos(0);
  }

  public void writeInt(int value) {
    putInt(value);
  }
}
