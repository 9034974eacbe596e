package WelneTo;

/** The category that a log line is written under. */
public class LogCategory {
	private final String name;

	public LogCategory(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
