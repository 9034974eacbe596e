package WelneTo;

/** Given each line written to a log file, and the messages meant for the writers only. */
public interface LogWriter {
	void writeLine(String line);
}
