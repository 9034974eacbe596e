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
  private String fileSuffix = ""; //output directory specification

  private InputStream inputStream = null;
  private BZip2InputStream archiveStream = null;
  private byte[] emptyBuffer = EMPTY_BUFFER;

  public Bzip2ArchiveTask(Object eventSource, Object invoker)  
  {
    super(invoker);
    if (eventSource instanceof EventSink)
      eventSink = (EventSink) eventSource;
  }

  // tag getters/setters  

  @Override
  protected String handleProperty(PropertyAccess configurationXml) throws EncryptionException
  {
    if (configurationXml.isNamed("writetoprogressevent")) 
      if (configurationXml.isGet()) 
        return "" +  getWriteToProgressEvent();
      else
        setWriteToProgressEvent(configurationXml.getBoolean());
    else if (configurationXml.isNamed("BlockSize"))
      if (configurationXml.isGet())
        return ("" + blockSize);
      else
        blockSize = configurationXml.getInt();
    else if (configurationXml.isNamed("MergeExtractedData"))
      if (configurationXml.isGet())
        return ("" + mergeExtractedData);
      else
        mergeExtractedData = configurationXml.getBoolean();
    else
      return super.handleProperty(configurationXml);
    return "";
  }

  /** 
   * Sets the prefix used for the names of the extracted files.
   * @param filePrefix the filename prefix to be used
   */ 
  public void setFilePrefix(String filePrefix) throws EncryptionException  
  {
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
    closeArchive();  //close the archive, if previously opened
  }

  /** Sets the archive stream and closes the archive opened before, if any.
   * @param dataSource the archive stream
   */
  @Override
  public void setArchiveStream(InputStream dataSource) 
  {
    archiveInput = dataSource;
    closeArchive();  //close the archive, if previously opened
  }

  /** Sets the output directory; a path separator is appended when it
   * does not end with one.
   * @param fileSuffix the output directory
   */  
  public void setFileSuffix(String fileSuffix) throws EncryptionException
  {
    this.fileSuffix = normalizePath(fileSuffix);   
    if (!fileSuffix.equals("") && ! endsWithSeparator (fileSuffix))
      this.fileSuffix += pathSeparator;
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
    compress();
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
        archiveStream = null;
      }
  }

  /** Opens the archive stream if needed and reports whether it is open.
   * An error while opening is ignored.
   */    
  public boolean isStreamOpen()
  {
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
    if (! archiveOpen) {  
      try {
        openStream(); 
        if (isStreamOpen())
          archiveStream.initialize();
        archiveOpen = true;
      }
      catch (EncryptionException e) {
        if (archiveStream != null) {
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
    fireData(off == 0 ? buf : Arrays.copyOfRange(buf, off, off + len), len, archiveFile, bytesProcessed);
  }

  /**
   * Extracts the next volume of the archive into the output file.
   */
  private void compress()
  {   
    if ((archiveInput == null) && (archiveFile.equals(""))) 
      raiseError(119, "A valid archive stream or filename must be specified.");  
    String filePrefixSaved = filePrefix;
    String outputFilename = computeOutputName();   
    filePrefix = outputFilename;

    try { 
      //re-initialize the archive stream
      bytesProcessed = 0;
      openStream();
      totalBytes = archiveStream.getTotalLength();
      if (isStreamOpen())
        archiveStream.reset(false);
      state = 3; 
      boolean[] sourceAndTargetFile = new boolean[1];
      sourceAndTargetFile[0] = false;
      String unrepeatedFilePrefix = filePrefix;
      fireBeginVolume(volumeIndex, sourceAndTargetFile);
      if (! filePrefix.equalsIgnoreCase(unrepeatedFilePrefix))
        outputFilename = computeOutputName();
      boolean sourceAndTargetAreMyFiles = sourceAndTargetFile[0];
      if (sourceAndTargetAreMyFiles) {   //skip this volume
        drainStream();
      }
      else {
        long lastModified = new Date().getTime();
        boolean suppressMetaSaving = (volumeIndex == 0) ? false: mergeExtractedData;
        if (! extractEntry(outputFilename, outputFilename, archiveStream, 
            lastModified, 0, suppressMetaSaving, null))
          drainStream(); 
      }

      if ((! aborted) && (! sourceAndTargetAreMyFiles)) {  
        fireEndVolume(volumeIndex);   
        updateProgress(0);
      }
      volumeIndex++;
    }
    catch (Exception e) { //deallocate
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
        try {
          if (archiveStream != null)
            archiveStream.close();
        }
        catch (Exception ignored) 
          {  }
        throw new EncryptionException(e);
      }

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
    if ((fileSuffix.length() == 0) && (filePrefix.length() == 0)) //return empty filename    
      return "";

    String outputFilename = "";  //the output filename to return
    //  Add the output directory.
    if (fileSuffix.length() > 0) { 
      ensureDirectory(fileSuffix);
      outputFilename = fileSuffix;
    }
    String prefixString = extractFileName(filePrefix);
    if ((fileSuffix.length() == 0) && (filePrefix.length() > 0))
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

    if (outputFilename.length() == 0)
      outputFilename = "noname";

    return outputFilename;
  }
}
