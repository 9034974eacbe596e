package WelneTo;

/** A column named in an expression. */
public class ColumnName extends ColumnRef {
	private final String name;

	public ColumnName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
