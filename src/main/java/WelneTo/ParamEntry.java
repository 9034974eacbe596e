package WelneTo;

/** A named term of a statement: a parameter of a procedure call with its value. */
public abstract class ParamEntry extends ColumnRef implements RowData {
	private final String name;

	protected ParamEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
