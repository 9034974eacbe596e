package WelneTo;

import java.util.Vector;

/**
 * The program's logger (Logger) as a level and a prefix: a line above the level is dropped, the others go to
 * recordEvent with their level, after their category (applyDefaults) and the prefix. Where they go is the subclass's.
 */
public abstract class LoggerBase extends Logger {
	protected int logLevel;
	protected Vector<LogListener> listeners = new Vector<LogListener>();
	private final String prefix;

	protected LoggerBase(String prefix) {
		// No file: log(int, LogCategory, String) is overridden below, so lines, including those of
		// the formatting overload, go to recordEvent.
		super(null);
		this.prefix = prefix == null ? "" : prefix;
	}

	@Override
	public void log(int level, LogCategory category, String message) {
		// A level-2 line appears only when logLevel is 2 or more. Nothing is recorded without a
		// delegate.
		if (hasDelegate() && level <= logLevel) {
			recordEvent(level, applyDefaults(category) + "\t" + prefix + message);
		}
	}

	/** Listens to this logger's plain messages only. */
	public void addListener(LogListener listener) {
		listeners.add(listener);
	}

	/** A plain message: told to this logger's listeners. */
	public void recordMessage(String txt) {
		if (listeners != null) {
			for (LogListener listener : listeners) {
				listener.onLog(0, prefix + txt);
			}
		}
	}

	protected abstract void recordEvent(int level, String txt);

	protected abstract boolean hasDelegate();

	protected LogCategory applyDefaults(LogCategory category) {
		// A null category is logged as LogLevels.DEFAULT.
		return category == null ? LogLevels.DEFAULT : category;
	}
}
