package WelneTo;

/** A parameter of a procedure call, or a column of an INSERT, and its literal value. */
public class ParamValue extends ParamEntry {
	private final TypedValue value;

	public ParamValue(String name, TypedValue value) {
		super(name);
		this.value = value;
	}

	@Override
	public ColumnRef getSource() {
		return value;
	}

	@Override
	public ValueWrapper getValue() {
		return value.getValue();
	}
}
