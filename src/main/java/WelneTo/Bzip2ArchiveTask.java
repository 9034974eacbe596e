package WelneTo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

/** The Bzip2ArchiveTask class extracts the content of a BZip2 archive,
 * read from a file or from a stream.
 */
public class Bzip2ArchiveTask extends ArchiveComponent implements DataListener
{
  private int volumeIndex = 0; //volume number to extract next
  private int blockSize = 9;
  private boolean archiveOpen = false;
  private boolean mergeExtractedData = false;
  private String filePrefix = ""; //output filename/path-prefix specification
  private String outputDirectory = ""; //output directory specification

  private InputStream inputStream = null;
  private BZip2InputStream archiveStream = null;
  private byte[] emptyBuffer = EMPTY_BUFFER;

  public Bzip2ArchiveTask(Object eventSource, Object invoker)  
  {
    super(invoker);
    // eventSink is changed only when the source is an EventSink; otherwise it keeps its current
    // value.
    if (eventSource instanceof EventSink)
      eventSink = (EventSink) eventSource;
  }

  // tag getters/setters  

  @Override
  protected String handleProperty(PropertyAccess property) throws EncryptionException
  {
    // Each set branch falls through to the final return, so a set always returns "". Names not
    // handled here go to the superclass.
    if (property.isNamed("writetoprogressevent")) 
      if (property.isGet()) 
        return "" +  getWriteToProgressEvent();
      else
        setWriteToProgressEvent(property.getBoolean());
    else if (property.isNamed("BlockSize"))
      if (property.isGet())
        return ("" + blockSize);
      else
        blockSize = property.getInt();
    else if (property.isNamed("MergeExtractedData"))
      if (property.isGet())
        return ("" + mergeExtractedData);
      else
        mergeExtractedData = property.getBoolean();
    else
      return super.handleProperty(property);
    return "";
  }

  /** 
   * Sets the prefix used for the names of the extracted files.
   * @param filePrefix the filename prefix to be used
   */ 
  public void setFilePrefix(String filePrefix) throws EncryptionException  
  {
    // A new prefix is rejected while state is 2.
    if (state == 2)
      raiseError(125, "Component is busy.");
    this.filePrefix = normalizePath(filePrefix);
  }

  /** Sets the archive file and closes the archive opened before, if any.
   * @param dataSource the archive file
   */
  @Override
  public void setArchiveFile(String dataSource) throws EncryptionException  
  {
    super.setArchiveFile(dataSource);
    // The old stream is closed so that the next openStream builds a new one from the new file.
    closeArchive();  //close the archive, if previously opened
  }

  /** Sets the archive stream and closes the archive opened before, if any.
   * @param dataSource the archive stream
   */
  @Override
  public void setArchiveStream(InputStream dataSource) 
  {
    // openStream prefers archiveInput over archiveFile, so a stream set here wins over any file
    // name.
    archiveInput = dataSource;
    closeArchive();  //close the archive, if previously opened
  }

  /** Sets the output directory; a path separator is appended when it
   * does not end with one.
   * @param outputDirectory the output directory
   */  
  public void setFileSuffix(String outputDirectory) throws EncryptionException
  {
    this.outputDirectory = normalizePath(outputDirectory);   
    // For example, "out" becomes "out" plus pathSeparator, while "" stays empty so the output goes
    // to no directory.
    if (!outputDirectory.equals("") && ! endsWithSeparator (outputDirectory))
      this.outputDirectory += pathSeparator;
  }

  /**
   * Executes the extraction. Raises an error if a task is already running.
   *
   */  
  public void execute() throws EncryptionException  
  {
    if (isBusy())
      raiseError(125, "Component is busy.");

    aborted = false;
    prepare();  //one-time initialization
    // extractVolume's finally sets state to 1. The lines below then choose the final state from
    // whether the stream is still open.
    extractVolume();
    if (isStreamOpen())
      state = 0;    //task is finished
    else 
      {
        state = 1;
        if (archiveStream != null)
          archiveStream.close(); //release allocated resources, if any
      }
  }

  @Override
  protected void closeArchive()
  {
    if (archiveStream != null)
      try {
        archiveStream.close();
      }
      catch (Exception e) {
        throw new EncryptionException(e); 
      }
      finally {
        // The reference is dropped even when close throws, so the next openStream starts fresh.
        archiveStream = null;
      }
  }

  /** Opens the archive stream if needed and reports whether it is open.
   * An error while opening is ignored.
   */    
  public boolean isStreamOpen()
  {
    // This has a side effect: it opens the stream if none exists. Open errors are swallowed, and a
    // missing stream reports false.
    try {
      openStream();
    } 
    catch (EncryptionException e) { }
    return archiveStream != null ? archiveStream.isOpen(): false;
  }

  /**
   * Prepares the archive for reading.
   *
   */  
  public void prepare() throws EncryptionException
  {
    if (isBusy())
      raiseError(125, "Component is busy.");  
    if ((archiveInput == null) && archiveFile.equals("")) 
      raiseError(119, "A valid archive filename must be specified.");  
    // openStream clears archiveOpen whenever it creates a stream. The flag is set only after
    // initialize succeeds.
    if (! archiveOpen) {  
      try {
        openStream(); 
        if (isStreamOpen())
          archiveStream.initialize();
        archiveOpen = true;
      }
      catch (EncryptionException e) {
        if (archiveStream != null) {
          // A stream supplied by the caller is left open and only dropped. Only a stream opened
          // from the file is closed.
          if (archiveInput == null) {  //not a stream given by the caller
            archiveStream.close();  
          }
          archiveStream = null;
        }
        throw e;
      }  
    }
  }

  /** Passes the received bytes on as a data event.
   * @param buf a buffer of bytes
   * @param off the initial offset of the buffer
   * @param len the length of the buffer
   */
  @Override
  public void dataAvailable(byte[] buf, int off, int len)
  {  
    // Bytes are copied only when off is not zero. For example, off 4 and len 10 give a copy of
    // bytes 4 to 13. With off 0 the whole buffer is passed, together with len.
    fireData(off == 0 ? buf : Arrays.copyOfRange(buf, off, off + len), len, archiveFile, bytesProcessed);
  }

  /**
   * Extracts the next volume of the archive into the output file.
   */
  private void extractVolume()
  {   
    if ((archiveInput == null) && (archiveFile.equals(""))) 
      raiseError(119, "A valid archive stream or filename must be specified.");  
    // While the volume runs, filePrefix holds the computed output name so listeners see it. The
    // finally block restores the saved value.
    String filePrefixSaved = filePrefix;
    String outputFilename = computeOutputName();   
    filePrefix = outputFilename;

    try { 
      //re-initialize the archive stream
      bytesProcessed = 0;
      openStream();
      // If neither a stream nor a file name is set, archiveStream is still null here. The
      // resulting exception is caught and goes to handleError.
      totalBytes = archiveStream.getTotalLength();
      if (isStreamOpen())
        archiveStream.reset(false);
      state = 3; 
      // This one-element array lets the listener ask for the volume to be skipped.
      boolean[] skip = new boolean[1];
      skip[0] = false;
      String prefixBeforeEvent = filePrefix;
      fireBeginVolume(volumeIndex, skip);
      // The name is recomputed only when a listener changed the prefix. A change of case alone is
      // ignored.
      if (! filePrefix.equalsIgnoreCase(prefixBeforeEvent))
        outputFilename = computeOutputName();
      boolean skipVolume = skip[0];
      if (skipVolume) {   //skip this volume
        drainStream();
      }
      else {
        long lastModified = new Date().getTime();
        // The first volume never appends. Later volumes append only when mergeExtractedData is
        // set.
        boolean append = (volumeIndex == 0) ? false: mergeExtractedData;
        // If extraction reports false, the remaining input is read and discarded.
        if (! extractEntry(outputFilename, outputFilename, archiveStream, 
            lastModified, 0, append, null))
          drainStream(); 
      }

      // No end event and no progress update are sent for an aborted or skipped volume.
      if ((! aborted) && (! skipVolume)) {  
        fireEndVolume(volumeIndex);   
        updateProgress(0);
      }
      // Skipped volumes are counted too, so volume numbers in file names include them.
      volumeIndex++;
    }
    catch (Exception e) { //deallocate
      // On failure the stream is closed and dropped before the error is handled, so the next call
      // reopens it.
      try {
        if (archiveStream != null)
          archiveStream.close();
        archiveStream = null;
      }
      catch (Exception ignored) 
        {  }
      handleError(e);
    }
    finally {  
      filePrefix = filePrefixSaved;
      state = 1;
      archiveOpen = false;
    }
  }

  /** Ascertain whether string ends with a separator character or
   * not.
   */   
  private boolean endsWithSeparator (String s)
  {
    if (s.length() == 0)
      return false;
    char c = s.charAt(s.length() - 1);
    return (c == '/' || c == '\\');
  }

  /** Drain the input stream.
   *
   */
  private void drainStream()
  {
    // This reads until read() returns -1. It does nothing when there is no stream.
    if (archiveStream != null)
      while (true) {  //drain the stream
        int c = archiveStream.read();
        if (c == -1) break;
      }  
  }

  /**
   * Opens the archive stream from the given stream or archive file, if it
   * is not open yet.
   *
   */
  private void openStream()
  {
    if (archiveStream == null) {
      try {
        if (archiveInput != null) {   
          archiveStream = new BZip2InputStream(archiveInput);
          archiveStream.setBufferSize(bufferSize);  
        }
        else if (archiveFile.length() > 0) {
          File archive = new File(archiveFile);
          archiveStream = new BZip2InputStream(new FileInputStream(archiveFile), 
              archive.length()); 
        }
      }
      catch (IOException e) {
        // A partly built stream is closed, and the IOException is rethrown wrapped.
        try {
          if (archiveStream != null)
            archiveStream.close();
        }
        catch (Exception ignored) 
          {  }
        throw new EncryptionException(e);
      }

      // These run whenever no stream existed, even if none could be created. Volume numbering
      // restarts and prepare must initialize again.
      volumeIndex = 0;   //reset volume
      archiveOpen = false;  
    }
  }

  /** Generates the name of the output file from the output directory,
   * the prefix and the archive file name.
   * @return the name of the output file for this volume
   */
  private String computeOutputName()  
  {
    // For example, directory "out/", no prefix, archive "data.bz2" and volume 0 give "out/data" if
    // baseName returns "data.bz2". Volume 2 without merging gives "out/2_data".
    if ((outputDirectory.length() == 0) && (filePrefix.length() == 0)) //return empty filename    
      return "";

    String outputFilename = "";  //the output filename to return
    //  Add the output directory.
    if (outputDirectory.length() > 0) { 
      ensureDirectory(outputDirectory);
      outputFilename = outputDirectory;
    }
    String prefixString = extractFolder(filePrefix);
    // Without a directory, a non-empty prefix is used verbatim with no volume number, so every
    // volume gets the same name.
    if ((outputDirectory.length() == 0) && (filePrefix.length() > 0))
      outputFilename += filePrefix;
    else {
      boolean prefixSpecifiesName = ((prefixString.length() == 0) 
          && (filePrefix.length() > 0)) ? true: false;
      String outputFilenameRoot = baseName(prefixSpecifiesName ? filePrefix: archiveFile);
      //  Strip the archive extension.
      if (outputFilenameRoot.toLowerCase().endsWith(".bz2"))
        outputFilenameRoot = outputFilenameRoot.substring(0, 
            outputFilenameRoot.length() - 4);
      //  Handle multiple volumes...
      if (volumeIndex > 0) {
        if (! prefixSpecifiesName && ! mergeExtractedData)
          outputFilename += "" + volumeIndex + "_";
      }
      outputFilename += outputFilenameRoot;
    }

    // This covers an empty base name, such as an archive named exactly ".bz2".
    if (outputFilename.length() == 0)
      outputFilename = "noname";

    return outputFilename;
  }
}
