/*
 * Holds the per-channel state of an SSH session and moves its data. Incoming bytes collect in
 * receivedBytes and are handed to the owning session as packets, either in fixed chunks by
 * dispatchAll or split at a delimiter or size limit by dispatchDelimited. Writes and the channel
 * EOF and close messages go out through the owner, while two counters track the window from
 * setRange and the remote window from setPositionInfo. A separate pending buffer, locked on
 * itself, lets other threads append and take bytes.
 */
package WelneTo;

public class SshChannel extends BaseObject
{

  private SshSession owner = null;

  private String name = null;

  private String description = "";

  private int initialWindow = 0;

  private int remainingWindow = 0;

  private int maxPacket = 0;

  private long remainingBytes = 0;

  private int remoteChannel = 0;

  private int maxBytes = 0;

  private boolean eofSent = false;

  private boolean closed = false;

  private ArrayUtil buffer = new ArrayUtil();

  private boolean reading = true;

  private int chunkSize = 0;

  private ArrayUtil receivedBytes = new ArrayUtil();

  private boolean dispatching = false;

  private long position = 0;

  private int window = 0;

  private int bufferLimit = 0;

  private String delimiter = "";

  private int extraSize = 0;

  private boolean delimiterMatched = false;

  public boolean ready = false;

  public long getPosition()
  {
    return position;
  }

  public void setPosition(long value)
  {
    position = value;
  }

  public int getWindow()
  {
    return window;
  }

  public void setWindow(int value)
  {
    window = value;
  }

  public int getBufferLimit()
  {
    return bufferLimit;
  }

  public void setBufferLimit(int value)
  {
    bufferLimit = value;
  }

  public String getDelimiter()
  {
    return delimiter;
  }

  public boolean isDelimiterMatched()
  {
    return delimiterMatched;
  }

  public void setDelimiter(String value)
  {
    delimiter = value;
  }

  public void dispatchAll(byte data[])
  {
    dispatching = true;
    try
    {
      if ((data != null) && data.length > 0)
      {
        receivedBytes.append(data);
      }
      SshPacket packet = new SshPacket();
      // Loops while at least one full chunk is buffered; a chunk size of 0 sends everything
      // buffered as one packet. E.g. with chunk size 4 and 10 bytes, two 4-byte packets go out and
      // 2 bytes wait for more data.
      while (receivedBytes.length() >= chunkSize && receivedBytes.length() > 0)
      {
        byte chunk[] = null;
        if (chunkSize > 0)
        {
          chunk = receivedBytes.copyRange(0, chunkSize);
          receivedBytes = receivedBytes.removeRange(0, chunkSize);
        }
        else
        {
          chunk = receivedBytes.toByteArray();
          receivedBytes.clear();
        }
        // One packet object is reused for every chunk, so its contents are replaced on the next
        // pass.
        packet.reset();
        packet.writeBytes(chunk);
        packet.rewind();
        if (owner != null)
        {
          owner.handleChannelData(this, packet);
        }
      }
    }
    finally
    {
      dispatching = false;
    }
  }

  public void dispatchDelimited(byte data[])
  {
    if ((data != null) && data.length > 0)
    {
      receivedBytes.append(data);
    }
    int delimiterIndex = -1;
    SshPacket packet = new SshPacket();
    // && binds tighter than ||, so this reads (limit set and reached) or (delimiter found). When
    // the limit part is true the delimiter search is not run, delimiterIndex stays -1 and the
    // whole buffer goes out as one chunk.
    while (bufferLimit > 0 && (receivedBytes.length() >= bufferLimit && receivedBytes.length() > 0) || (delimiter.length() > 0 && (delimiterIndex = receivedBytes.indexOf(TextEncoder.toUtf8Bytes(delimiter))) >= 0))
    {
      byte chunk[] = null;
      if (delimiterIndex >= 0)
      {
        chunk = receivedBytes.copyRange(0, delimiterIndex);
        // The delimiter bytes are dropped: with delimiter "\r\n" and buffer "ab\r\ncd", "ab" is
        // sent and "cd" stays.
        receivedBytes = receivedBytes.removeRange(0, delimiterIndex + TextEncoder.toUtf8Bytes(delimiter).length);
      }
      else
      {
        chunk = receivedBytes.toByteArray();
        receivedBytes.clear();
      }
      delimiterMatched = (delimiterIndex >= 0);
      packet.reset();
      packet.writeBytes(chunk);
      packet.rewind();
      if (owner != null)
      {
        owner.handleChannelData(this, packet);
      }
      // Reset so a later pass where only the limit test runs does not reuse an old index.
      delimiterIndex = -1;
    }
  }

  public int getChunkSize()
  {
    return chunkSize;
  }

  SshChannel(SshSession owner, String name, String description)
  {
    this.owner = owner;
    this.name = name;
    this.description = description;
  }

  public void setRange(int initial, int remaining, int maxPacketSize)
  {
    initialWindow = initial;
    maxPacket = maxPacketSize;
    remainingWindow = remaining;
  }

  public void setPositionInfo(int channelNumber, long remoteWindow, int maxRemotePacket)
  {
    remoteChannel = channelNumber;
    maxBytes = maxRemotePacket;
    remainingBytes = remoteWindow;
  }

  /**
   * Every pending-buffer method locks on the buffer, so appends, takes and discards from different
   * threads do not interleave.
   */
  public boolean hasPending()
  {
    synchronized (buffer)
    {
      return buffer.length() > 0;
    }
  }

  public int pendingCount()
  {
    synchronized (buffer)
    {
      return buffer.length();
    }
  }

  public byte[] takePending()
  {
    synchronized (buffer)
    {
      return buffer.takeAll();
    }
  }

  public void appendPending(byte data[], int offset, int count)
  {
    synchronized (buffer)
    {
      buffer.appendRange(data, offset, offset + count);
    }
  }

  public void discardPending(int count)
  {
    synchronized (buffer)
    {
      if (count == buffer.length())
      {
        buffer.clear();
      }
      else
      {
        buffer.removeRange(0, count);
      }
    }
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public int getInitialWindow()
  {
    return initialWindow;
  }

  public int getRemainingWindow()
  {
    return remainingWindow;
  }

  public int getMaxPacket()
  {
    return maxPacket;
  }

  public int getExtraSize()
  {
    return extraSize;
  }

  public int getPacketSize()
  {
    return remoteChannel;
  }

  public long getRemainingBytes()
  {
    return remainingBytes;
  }

  public int getMaxBytes()
  {
    return maxBytes;
  }

  /**
   * consumeWindow and addWindow change the window set by setRange, consumeBytes and addBytes the
   * remote window from setPositionInfo; no bounds are checked here.
   */
  public void consumeWindow(int count)
  {
    remainingWindow -= count;
  }

  public void consumeBytes(int count)
  {
    remainingBytes -= count;
  }

  public void addWindow(int count)
  {
    remainingWindow += count;
  }

  public void addBytes(long count)
  {
    remainingBytes += count;
  }

  /**
   * Needs an owner; setReading calls it only after checking the owner.
   */
  public void requestMore()
  {
    owner.sendWindowAdjust(this);
  }

  /**
   * Reading state only changes while the owner has flow control on. Turning reading back on asks
   * for more window once the remaining window is at most half the session window, e.g. 1000 left
   * of 2048 triggers a request since 1000 <= 1024.
   */
  public void setReading(boolean value)
  {
    if (reading == value)
    {
      return;
    }
    if (owner == null)
    {
      return;
    }
    if (owner.isFlowControlEnabled())
    {
      reading = value;
      if (reading && ((getRemainingWindow() <= owner.getWindowSize() / 2)))
      {
        requestMore();
      }
    }
  }

  public boolean isReading()
  {
    return reading;
  }

  public void write(byte data[])
  {
    writeData(data, 0, data.length);
  }

  /**
   * While the session has anything queued, new data joins the queue instead of being sent
   * directly; without an owner the data is dropped.
   */
  public void writeData(byte data[], int offset, int count)
  {
    if (owner != null)
    {
      if (owner.getQueuedCount() > 0)
      {
        owner.queueData(this, data, offset, count);
      }
      else
      {
        owner.sendData(this, data, offset, count);
      }
    }
  }

  public void writeDirect(byte data[], int offset, int count)
  {
    if (owner != null)
    {
      owner.queueData(this, data, offset, count);
    }
  }

  private int state = 0;

  public boolean isIdle()
  {
    return state == 0;
  }

  public void setState(int value)
  {
    state = value;
  }

  public int getState()
  {
    return state;
  }

  public void setEofSent(boolean value)
  {
    eofSent = value;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void setClosed(boolean value)
  {
    closed = value;
  }

  /**
   * The owner is cleared and closed set before sending, so a second call or a later write does
   * nothing; the close message is only sent while the session is connected.
   */
  public void closeChannel()
  {
    if (!closed && owner != null)
    {
      SshSession session = owner;
      owner = null;
      closed = true;
      // channel close message
      SshPacket packet = PacketFactory.create((byte) 97);
      packet.writeInt(remoteChannel);
      if (session.isConnected())
      {
        session.sendPacket(packet);
      }
    }
  }

  public void setBufferEnabled(boolean value)
  {
    buffer.setEnabled(value);
  }

  public void sendEofSignal()
  {
    if (!eofSent && owner != null)
    {
      // channel EOF message
      SshPacket packet = PacketFactory.create((byte) 96);
      packet.writeInt(remoteChannel);
      if (owner.isConnected())
      {
        owner.sendAfterData(this, packet);
      }
    }
    // Set even when nothing was sent, so no later call sends an EOF for this channel.
    eofSent = true;
  }

  public void sendFrame(SshPacket packet)
  {
    owner.sendPacket(packet);
  }

  public void setExtraSize(int value)
  {
    extraSize = value;
  }

  protected void onFrame(SshPacket packet)
  {
  }

  /**
   * Cloning is refused by always throwing.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    throw new EncryptionException(702, "Clone is not supported by SSHChannel.");
  }

  /**
   * Limits a read to the remote maximum packet minus 48, or fallbackMax minus 48 when that is
   * negative, then to the request and the remote window. E.g. max 32768, request 1000 and window
   * 500 give 500.
   */
  public int computeReadLength(int requested, int fallbackMax)
  {
    int length = 0;
    length = getMaxBytes() - 48;
    if (length < 0)
    {
      length = fallbackMax - 48;
    }
    length = requested < length ? requested : length;
    length = length < getRemainingBytes() ? length : (int) getRemainingBytes();
    return length;
  }

  public void setOwner(SshSession session)
  {
    owner = session;
  }

  public SshSession getOwner()
  {
    return owner;
  }
}
