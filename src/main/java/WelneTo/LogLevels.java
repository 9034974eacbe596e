package WelneTo;

/** The log categories. */
public class LogLevels {
	public static final LogCategory DEFAULT = new LogCategory("DEFAULT");
}
