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

	public static java.util.TimeZone getTimeZone(String id) {
		return java.util.TimeZone.getTimeZone(id);
	}
}
