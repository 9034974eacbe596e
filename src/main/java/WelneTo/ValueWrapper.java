package WelneTo;

/** The value of a literal, read as text. */
public class ValueWrapper {
	private final String text;

	public ValueWrapper(String text) {
		this.text = text;
	}

	/** The value as text, null for NULL; the format is for values that are not text already. */
	public String asString(String format) {
		return text;
	}

	public String toText(String format) {
		return asString(format);
	}
}
