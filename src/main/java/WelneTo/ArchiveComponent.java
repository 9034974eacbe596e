package WelneTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Base of the archive components: the source, the state, path helpers, events and the copy of an entry to a file. */
public abstract class ArchiveComponent {
	protected static final byte[] EMPTY_BUFFER = new byte[0];
	protected EventSink eventSink;
	/** 0 idle, 1 done, 2 busy, 3 running. */
	protected int state;
	protected boolean aborted;
	protected String archiveFile = "";
	protected InputStream archiveInput;
	protected int bufferSize = 65536;
	protected long bytesProcessed;
	protected long totalBytes;
	/** Compressed bytes read so far, for the progress percentage. */
	protected long compressedRead;
	protected String pathSeparator = "/";
	private boolean writeToProgressEvent;

	protected ArchiveComponent(Object invoker) {
	}

	/** Reads ("Name") or sets ("Name=value") a config property. */
	public String config(String setting) {
		return handleProperty(new PropertyAccess(setting));
	}

	protected String handleProperty(PropertyAccess property) throws EncryptionException {
		throw new EncryptionException(101, "Unknown config setting: " + property.getName());
	}

	public boolean getWriteToProgressEvent() {
		return writeToProgressEvent;
	}

	public void setWriteToProgressEvent(boolean value) {
		writeToProgressEvent = value;
	}

	public void setArchiveFile(String file) throws EncryptionException {
		if (isBusy())
			raiseError(125, "Component is busy.");
		// A null name is held as "", and setting a file drops any stream set earlier.
		archiveFile = file == null ? "" : file;
		archiveInput = null;
	}

	public void setArchiveStream(InputStream stream) {
		archiveInput = stream;
	}

	protected abstract void closeArchive();

	protected void raiseError(int code, String message) {
		throw new EncryptionException(code, message);
	}

	protected void handleError(Exception e) {
		// EncryptionException passes through unchanged; any other exception is wrapped in one.
		throw e instanceof EncryptionException ? (EncryptionException) e : new EncryptionException(e);
	}

	public boolean isBusy() {
		// States 2 (busy) and 3 (running) count as busy; idle (0) and done (1) let the archive be
		// changed.
		return state >= 2;
	}

	protected String normalizePath(String path) {
		return path == null ? "" : path.replace('\\', '/');
	}

	protected void ensureDirectory(String dir) {
		new File(dir).mkdirs();
	}

	/** The folder part of a path ("" for a bare name). */
	protected String extractFolder(String path) {
		// The index is found on the normalized path but cut from the original, which is the same
		// length. For example, "a\\b\\c.txt" gives "a\\b\\", and "c.txt" gives "".
		return path.substring(0, normalizePath(path).lastIndexOf('/') + 1);
	}

	/** The last part of a path. */
	protected String baseName(String path) {
		// For example, "a/b/c.txt" and "a\\b\\c.txt" both give "c.txt".
		return path.substring(normalizePath(path).lastIndexOf('/') + 1);
	}

	protected void fireBeginVolume(int volume, boolean[] skip) {
		if (eventSink != null)
			eventSink.beginVolume(volume, skip);
	}

	protected void fireEndVolume(int volume) {
		if (eventSink != null)
			eventSink.endVolume(volume);
	}

	protected void fireData(byte[] buf, int len, String file, long processed) {
		if (eventSink != null)
			eventSink.data(buf, len, file, processed);
	}

	protected void updateProgress(int count) {
		bytesProcessed += count;
		// The percentage counts compressed bytes against totalBytes, capped at 100, and is 0 while
		// the total is unknown. For example, 30000 of 120000 gives 25. bytesProcessed counts
		// decoded bytes instead.
		if (eventSink != null)
			eventSink.progress(bytesProcessed, totalBytes > 0 ? (int) Math.min(100, compressedRead * 100 / totalBytes) : 0);
	}

	/**
	 * Copies the decoded entry to outName (appended when append is set), or only to the data events when
	 * outName is empty (and to both with WriteToProgressEvent).
	 */
	protected boolean extractEntry(String outName, String entryName, BZip2InputStream in, long lastModified, int attributes,
			boolean append, Object extra) throws IOException {
		// An empty name opens no file. append opens an existing file at its end.
		OutputStream out = outName.length() == 0 ? null : new FileOutputStream(outName, append);
		byte[] buf = new byte[bufferSize];
		try {
			// An abort is seen between buffers. A read of 0 or -1 ends the entry.
			for (int n; !aborted && (n = in.read(buf, 0, buf.length)) > 0;) {
				if (out != null)
					out.write(buf, 0, n);
				if (out == null || writeToProgressEvent) {
					// A subclass that is a DataListener takes the bytes itself, and no data event
					// is fired.
					if (this instanceof DataListener)
						((DataListener) this).dataAvailable(buf, 0, n);
					else
						fireData(buf, n, entryName, bytesProcessed);
				}
				// This is set before updateProgress so that the percentage includes this read.
				compressedRead = in.getBytesRead();
				updateProgress(n);
			}
		} finally {
			if (out != null)
				out.close();
		}
		// The time is set after the file is closed, and only on a file written fresh, not one
		// appended to.
		if (out != null && !append)
			new File(outName).setLastModified(lastModified);
		return true;
	}
}
