package WelneTo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.AbstractClientSession;
import org.apache.sshd.client.session.ClientConnectionService;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientUserAuthServiceFactory;
import org.apache.sshd.common.Service;
import org.apache.sshd.common.ServiceFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;

/**
 * An SSH connection whose channels (SshChannel) run the connection protocol of RFC 4254 here; sshd-core does the
 * transport under it (key exchange, ciphers, MAC, password authentication) and the global requests.
 */
public class SshSession implements AutoCloseable {
  private static final byte[] END = new byte[0];
  private static final int MAX_PACKET = 32768;
  private final SshClient client = SshClient.setUpDefaultClient();
  private final ClientSession session;
  private final int windowSize;
  private final Map<Integer, SshChannel> channels = new ConcurrentHashMap<>();
  private final Map<SshChannel, BlockingQueue<byte[]>> inbox = new ConcurrentHashMap<>();
  private final Map<SshChannel, CompletableFuture<Boolean>> replies = new ConcurrentHashMap<>();
  private final Map<SshChannel, SshPacket> held = new ConcurrentHashMap<>();
  private int nextId = 0;

  /** Connects and signs in with a password; windowSize is the window each channel grants the server. */
  public SshSession(String host, int port, String user, String password, int windowSize) throws IOException {
    this.windowSize = windowSize;
    client.setServiceFactories(List.of(ClientUserAuthServiceFactory.INSTANCE, new ServiceFactory() {
      public String getName() {
        return "ssh-connection";
      }

      public Service create(Session s) throws IOException {
        return new ClientConnectionService((AbstractClientSession) s) {
          @Override
          public void process(int cmd, Buffer buffer) throws Exception {
            int at = buffer.rpos();
            SshChannel channel = cmd >= 91 && cmd <= 100 ? SshSession.this.channels.get((int) buffer.getUInt()) : null;
            if (channel == null) {
              buffer.rpos(at);
              super.process(cmd, buffer);
            } else {
              receive(cmd, channel, buffer);
            }
          }
        };
      }
    }));
    client.start();
    session = client.connect(user, host, port).verify(30000).getSession();
    session.addPasswordIdentity(password);
    session.auth().verify(30000);
  }

  /** Opens a session channel that runs a command (RFC 4254 6.5); its output comes back through read. */
  public SshChannel exec(String command) throws IOException {
    SshChannel channel = new SshChannel(this, "session", command);
    int id;
    synchronized (this) {
      id = nextId++;
    }
    channel.setRange(windowSize, windowSize, MAX_PACKET);
    inbox.put(channel, new LinkedBlockingQueue<>());
    channels.put(id, channel);
    Buffer open = session.createBuffer((byte) 90, 64); // CHANNEL_OPEN
    open.putString("session");
    open.putUInt(id);
    open.putUInt(windowSize);
    open.putUInt(MAX_PACKET);
    request(channel, open);
    Buffer exec = session.createBuffer((byte) 98, 64); // CHANNEL_REQUEST
    exec.putUInt(channel.getPacketSize());
    exec.putString("exec");
    exec.putBoolean(true);
    exec.putString(command);
    request(channel, exec);
    return channel;
  }

  private void request(SshChannel channel, Buffer buffer) throws IOException {
    CompletableFuture<Boolean> reply = new CompletableFuture<>();
    replies.put(channel, reply);
    session.writePacket(buffer);
    if (!reply.completeOnTimeout(false, 30, TimeUnit.SECONDS).join()) {
      throw new IOException("The SSH server refused the channel: " + channel.getDescription());
    }
  }

  /** The next piece of a channel's output (a record when the channel has a delimiter), or null once it is closed. */
  public byte[] read(SshChannel channel) throws InterruptedException {
    byte[] data = inbox.get(channel).poll(30, TimeUnit.SECONDS);
    if (data == null) {
      throw new IllegalStateException("No answer on the SSH channel " + channel.getDescription());
    }
    return data == END ? null : data;
  }

  private void receive(int cmd, SshChannel channel, Buffer buffer) {
    switch (cmd) {
      case 91: // CHANNEL_OPEN_CONFIRMATION: the server's channel number, window and largest packet
        channel.setPositionInfo((int) buffer.getUInt(), buffer.getUInt(), (int) buffer.getUInt());
      case 99: // CHANNEL_SUCCESS
      case 92: // CHANNEL_OPEN_FAILURE
      case 100: // CHANNEL_FAILURE
        CompletableFuture<Boolean> reply = replies.remove(channel);
        if (reply != null) {
          reply.complete(cmd == 91 || cmd == 99);
        }
        break;
      case 93: // CHANNEL_WINDOW_ADJUST
        channel.addBytes(buffer.getUInt());
        queueData(channel, END, 0, 0);
        break;
      case 95: // CHANNEL_EXTENDED_DATA (stderr): not read here, but it uses the window as CHANNEL_DATA does
        buffer.getUInt(); // the data type code
      case 94: // CHANNEL_DATA
        byte[] data = buffer.getBytes();
        channel.consumeWindow(data.length);
        if (cmd == 94 && (channel.getDelimiter().length() > 0 || channel.getBufferLimit() > 0)) {
          channel.dispatchDelimited(data);
        } else if (cmd == 94) {
          channel.dispatchAll(data);
        }
        if (channel.isReading() && channel.getRemainingWindow() <= windowSize / 2) {
          channel.requestMore();
        }
        break;
      case 96: // CHANNEL_EOF: the rest, which has no delimiter after it
        channel.dispatchAll(null);
        break;
      case 97: // CHANNEL_CLOSE: answered with a close unless this side sent one
        channel.closeChannel();
        channels.values().remove(channel);
        inbox.get(channel).add(END);
        break;
    }
  }

  void handleChannelData(SshChannel channel, SshPacket packet) {
    inbox.get(channel).add(packet.getCompactData());
  }

  /** Grants the server again the part of the channel's window that it used. */
  void sendWindowAdjust(SshChannel channel) {
    int used = channel.getInitialWindow() - channel.getRemainingWindow();
    SshPacket packet = PacketFactory.create((byte) 93);
    packet.writeInt(channel.getPacketSize());
    packet.writeInt(used);
    sendPacket(packet);
    channel.addWindow(used);
  }

  boolean isFlowControlEnabled() {
    return true;
  }

  int getWindowSize() {
    return windowSize;
  }

  /** Bytes waiting for the server's window. */
  int getQueuedCount() {
    int count = 0;
    for (SshChannel channel : channels.values()) {
      count += channel.pendingCount();
    }
    return count;
  }

  void queueData(SshChannel channel, byte[] data, int offset, int count) {
    synchronized (channel) {
      channel.appendPending(data, offset, count);
      byte[] pending = channel.takePending();
      sendData(channel, pending, 0, pending.length);
    }
  }

  /** Sends a channel's EOF after the data that waits for the server's window. */
  void sendAfterData(SshChannel channel, SshPacket packet) {
    held.put(channel, packet);
    queueData(channel, END, 0, 0);
  }

  /** Sends as much as the server's window and packet size let through; the rest waits for a WINDOW_ADJUST. */
  void sendData(SshChannel channel, byte[] data, int offset, int count) {
    synchronized (channel) {
      while (count > 0) {
        int length = channel.computeReadLength(count, MAX_PACKET);
        if (length <= 0) {
          channel.appendPending(data, offset, count);
          return;
        }
        Buffer buffer = session.createBuffer((byte) 94, length + 8); // CHANNEL_DATA
        buffer.putUInt(channel.getPacketSize());
        buffer.putBytes(data, offset, length);
        write(buffer);
        channel.consumeBytes(length);
        offset += length;
        count -= length;
      }
      SshPacket after = held.remove(channel);
      if (after != null) {
        sendPacket(after);
      }
    }
  }

  boolean isConnected() {
    return session.isOpen();
  }

  void sendPacket(SshPacket packet) {
    Buffer buffer = session.createBuffer(packet.getByte(), packet.available());
    buffer.putBuffer(packet);
    write(buffer);
  }

  private void write(Buffer buffer) {
    try {
      session.writePacket(buffer);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    session.close();
    client.stop();
  }
}
