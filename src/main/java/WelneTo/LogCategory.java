package WelneTo;

/** The category that a log line is written under. */
public class LogCategory {
	private final String name;

	public LogCategory(String name) {
		this.name = name;
	}

	/** The category for one provider, e.g. TABLE/SQLite. */
	public LogCategory category(String providerId) {
		return new LogCategory(name + "/" + providerId);
	}

	@Override
	public String toString() {
		return name;
	}
}
