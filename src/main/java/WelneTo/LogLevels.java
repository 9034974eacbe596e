/*
 * Shared LogCategory constants, each with no bound value; category and withValue return new bound
 * copies, so these stay unbound.
 */
package WelneTo;

/** The log categories. */
public class LogLevels {
	/**
	 * Each prints as its bare name, e.g. DEFAULT, since its value is null.
	 */
	public static final LogCategory DEFAULT = new LogCategory("DEFAULT");
	public static final LogCategory WARNING = new LogCategory("WARNING");
	public static final LogCategory GENERAL = new LogCategory("GENERAL");
	/** The categories of replication into the cache database (TableSchemaSynchronizer). */
	public static final LogCategory TRANSFER = new LogCategory("TRANSFER");
	public static final LogCategory TABLE = new LogCategory("TABLE");
	public static final LogCategory CACHE = new LogCategory("CACHE");
	public static final LogCategory SCHEMA = new LogCategory("SCHEMA");
	public static final LogCategory ACTION = new LogCategory("ACTION");
}
