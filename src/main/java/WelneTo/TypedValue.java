package WelneTo;

/** A literal of an expression: its kind and its text. */
public class TypedValue extends ColumnRef {
	private final ValueType type;
	private final String text;

	public TypedValue(ValueType type, String text) {
		this.type = type;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public ValueType getType() {
		return type;
	}

	@Override
	public ValueWrapper getValue() {
		return new ValueWrapper(type == ValueType.NULL ? null : text, type);
	}
}
