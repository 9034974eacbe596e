package WelneTo;

/** The category that a log line is written under, bound to a value (a provider) or not. */
public class LogCategory {
	private final String name;
	private final String value;

	public LogCategory(String name) {
		this(name, null);
	}

	private LogCategory(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** The category for one provider, e.g. TABLE/SQLite. */
	public LogCategory category(String providerId) {
		return withValue(providerId);
	}

	public LogCategory withValue(String value) {
		return new LogCategory(name, value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? name : name + "/" + value;
	}
}
