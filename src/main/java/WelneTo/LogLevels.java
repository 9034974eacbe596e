package WelneTo;

/** The log categories. */
public class LogLevels {
	public static final LogCategory DEFAULT = new LogCategory("DEFAULT");
	public static final LogCategory WARNING = new LogCategory("WARNING");
	public static final LogCategory GENERAL = new LogCategory("GENERAL");
}
