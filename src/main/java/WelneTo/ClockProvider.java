package WelneTo;

/** The clock of the driver. */
public class ClockProvider {
	private static final ClockProvider INSTANCE = new ClockProvider(java.time.Clock.systemUTC());
	private final java.time.Clock clock;

	private ClockProvider(java.time.Clock clock) {
		this.clock = clock;
	}

	/** A clock stopped at a date and time (yyyy-MM-ddTHH:mm:ss or yyyy-MM-dd) of a time zone, UTC if none. */
	public static ClockProvider of(String dateTime, String timeZone) {
		java.time.ZoneId zone = java.time.ZoneId.of(StringUtils.defaultIfEmpty(timeZone, "UTC"));
		java.time.LocalDateTime time = dateTime.length() == 10 ? java.time.LocalDate.parse(dateTime).atStartOfDay() : java.time.LocalDateTime.parse(dateTime);
		return new ClockProvider(java.time.Clock.fixed(time.atZone(zone).toInstant(), zone));
	}

	/** The time of the clock in its zone. */
	public java.time.ZonedDateTime time() {
		return java.time.ZonedDateTime.now(clock);
	}

	public static ClockProvider getInstance() {
		return INSTANCE;
	}

	public long currentTimeMillis() {
		return clock.millis();
	}

	public long currentTimeSeconds() {
		return clock.millis() / 1000;
	}

	/** The time now, as a SQL timestamp. */
	public static Object now() {
		return new java.sql.Timestamp(INSTANCE.currentTimeMillis());
	}

	public static java.util.TimeZone getTimeZone(String id) {
		return java.util.TimeZone.getTimeZone(id);
	}
}
