package WelneTo;

/**
 * Receives named entries and blocks of data.
 */
public interface ArchiveOutput {
 
  /**
   * Finish the output.
   */
  public void finish () throws CryptoException;
  /**
   * Add a new entry.
   * @param entryName The entry name.
   * @param entryData The data of the entry.
   */
  public void writeFile (String entryName, byte[] entryData)
  throws CryptoException;
  
  /**
   * Write a block of data.
   * @param buf The buffer containing the block of data written
   * @param off The offset for starting the write
   * @param len The number of bytes to write
   */
  public void writeBlock (byte[] buf, int off, int len, boolean nextVolume)
  throws CryptoException;
  /** 
   * Return the collected data.
   */
  public byte[] toBytes();
}
