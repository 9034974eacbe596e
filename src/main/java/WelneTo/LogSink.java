package WelneTo;

/**
 * Each method writes one entry. write handles a single queued entry for batched writing.
 */
public interface LogSink extends LogBase
{
  /*
   * These methods are log methods
   */
  abstract public void logWithFlags(String logId, String header, boolean[] flags);

  abstract public void logMessage(int level, String message);

  // Log a value
  abstract public void logDetails(String logId, String header, String fieldname, String fieldvalue);

  // Log a binary value
  abstract public void logBinary(String logId, String header, String fieldname, byte[] fieldvalue);

  // Log bytes
  abstract public void logBytes(String logId, byte[] data);

  // Write one queued entry (BatchedLogWriter)
  abstract public void write(String name, String value, String target);
}
