package WelneTo;

/** The value of a literal, read as text. */
public class ValueWrapper {
	private final String text;
	private final ValueType type;

	public ValueWrapper(String text) {
		this(text, text == null ? ValueType.NULL : ValueType.STRING);
	}

	public ValueWrapper(String text, ValueType type) {
		this.text = text;
		this.type = type;
	}

	/** The literal under the term: this value. */
	public ValueWrapper unwrap() {
		return this;
	}

	public Object getValue() {
		return text;
	}

	/** The value as text; the format and locale are for values that are not text already. */
	public String format(Object format, java.util.Locale locale) {
		return asString(null);
	}

	/** A value bound to a parameter, as text. */
	public static String format(Object value, Object format, FormatOptions options, java.util.Locale locale) {
		return value == null ? null : String.valueOf(value);
	}

	public ValueType getType() {
		return type;
	}

	/** The value as text, null for NULL; the format is for values that are not text already. */
	public String asString(String format) {
		return text;
	}

	public String toText(String format) {
		return asString(format);
	}
}
