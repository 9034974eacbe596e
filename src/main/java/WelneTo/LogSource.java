package WelneTo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A log file (the Logfile connection property) at a level (Verbosity), shared by the loggers that open it: each line is
 * queued (BatchedLogWriter) and the queue is written to the file in one go, then given to the writers; the listeners
 * are told of each event. open counts the users of a file and level; release lets the last one go.
 */
public class LogSource implements LogSink {
	private static final Hashtable<String, LogSource> sources = new Hashtable<String, LogSource>();
	private final String file;
	private final int level;
	private int users;
	private final Vector<LogListener> listeners = new Vector<LogListener>();
	private final Vector<LogWriter> writers = new Vector<LogWriter>();
	private final BatchedLogWriter pending = new BatchedLogWriter(this, this);
	private final StringBuilder batch = new StringBuilder();

	private LogSource(String file, int level) {
		this.file = file;
		this.level = level;
	}

	public static synchronized LogSource open(String file, int level) {
		LogSource source = sources.computeIfAbsent(level + ":" + file, k -> new LogSource(file, level));
		source.users++;
		return source;
	}

	public static synchronized void release(String key) {
		LogSource source = sources.get(key);
		if (source != null && --source.users == 0) {
			sources.remove(key);
		}
	}

	public String getKey() {
		return level + ":" + file;
	}

	public int getLevel() {
		return level;
	}

	public void addListener(LogListener listener) {
		listeners.add(listener);
	}

	public void addWriter(LogWriter writer) {
		writers.add(writer);
	}

	/** A line with no level, always written. */
	public void writeLine(String txt) {
		recordEvent(0, txt);
	}

	/** A message for the writers only, not the file. */
	public void writeMessage(String msg) {
		for (LogWriter writer : writers) {
			writer.writeLine(msg);
		}
	}

	/** A logger's plain message, written with its time. */
	public void record(String txt) {
		recordEvent(0, txt);
	}

	/** A line at a level: queued with its time, the queue written; the listeners are told. */
	public void recordEvent(int level, String txt) {
		pending.addEntry(LocalDateTime.now().toString(), String.valueOf(level), txt);
		synchronized (this) {
			pending.flush();
			try {
				if (batch.length() > 0) {
					Files.writeString(Path.of(file), batch, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
			} catch (IOException e) {
				// a log line that cannot be written is dropped, as the program's log does
			}
			batch.setLength(0);
		}
		for (LogListener listener : listeners) {
			listener.onLog(level, txt);
		}
	}

	/** One queued line (BatchedLogWriter.flush): added to the batch and given to the writers. */
	@Override
	public void write(String time, String level, String text) {
		String line = time + "\t" + level + "\t" + text;
		batch.append(line).append(System.lineSeparator());
		writeMessage(line);
	}

	@Override
	public void logMessage(int level, String message) {
		if (level <= this.level) {
			recordEvent(level, message);
		}
	}

	@Override
	public void logDetails(String logId, String header, String fieldname, String fieldvalue) {
		record(logId + " " + header + " " + fieldname + ": " + fieldvalue);
	}

	/** The value as Base64 in lines of 76 characters (WrappingWriter), the first one shortened by the text before it. */
	@Override
	public void logBinary(String logId, String header, String fieldname, byte[] fieldvalue) {
		String head = logId + " " + header + " " + fieldname + ": ";
		WrappingWriter text = new WrappingWriter(new WrapTarget(76, 76 - head.length() % 76));
		for (char c : Base64.getEncoder().encodeToString(fieldvalue).toCharArray()) {
			text.write(c);
		}
		text.finish();
		record(head + text.getText().stripTrailing());
	}

	@Override
	public void logBytes(String logId, byte[] data) {
		logBinary(logId, "", "", data);
	}

	@Override
	public void logWithFlags(String logId, String header, boolean[] flags) {
		record(logId + " " + header + " " + Arrays.toString(flags));
	}
}
