package WelneTo;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

/** Appends log lines to the file that the Logfile connection property names. */
public class Logger {
	private final String file;

	public Logger(String file) {
		this.file = file;
	}

	/** Logs the message with its {0}, {1}... replaced; a line that cannot be written is dropped, as these come from error paths. */
	public void log(int level, LogCategory category, String message, Object... args) {
		try {
			log(level, category, StringUtils.format(message, args));
		} catch (ODataException e) {
			// dropped
		}
	}

	public synchronized void log(int level, LogCategory category, String message) throws ODataException {
		// The file is opened in append mode and closed for each line. synchronized keeps the lines
		// of one Logger whole across threads. The fields are time, level, category and message,
		// separated by tabs.
		try (FileWriter out = new FileWriter(file, true)) {
			out.write(LocalDateTime.now() + "\t" + level + "\t" + category + "\t" + message + System.lineSeparator());
		} catch (IOException e) {
			throw new ODataException("log", "Could not write the log file " + file + ": " + e.getMessage());
		}
	}
}
