package WelneTo;

/** A column named in an expression. */
public class ColumnName extends ParamEntry {
	private String alias;

	public ColumnName(String name) {
		super(name);
	}

	/** A column of a statement's column list, under the name its value is read by. */
	public ColumnName(String name, String alias) {
		this(name);
		this.alias = alias;
	}

	/** The name the column's value is read by: its alias, else its name. */
	public String getAlias() {
		return alias == null ? getName() : alias;
	}
}
