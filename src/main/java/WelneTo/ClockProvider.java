package WelneTo;

/** The clock of the driver. */
public class ClockProvider {
	private static final ClockProvider INSTANCE = new ClockProvider();

	public static ClockProvider getInstance() {
		return INSTANCE;
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	/** The time now, as a SQL timestamp. */
	public static Object now() {
		return new java.sql.Timestamp(INSTANCE.currentTimeMillis());
	}

	public static java.util.TimeZone getTimeZone(String id) {
		return java.util.TimeZone.getTimeZone(id);
	}
}
