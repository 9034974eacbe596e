package WelneTo;

/** A parameter of a procedure call and its literal value. */
public class ParamValue extends ParamEntry {
	private final TypedValue value;

	public ParamValue(String name, TypedValue value) {
		super(name);
		this.value = value;
	}

	@Override
	public ValueWrapper getValue() {
		return value.getValue();
	}
}
