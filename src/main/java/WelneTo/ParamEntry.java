package WelneTo;

/** A named term of a statement: a parameter of a procedure call with its value, or an item of a select list with its label. */
public abstract class ParamEntry extends ColumnRef implements RowData {
	private final String name;
	private String label;
	private boolean labelExplicit;
	private ProcedureName qualifier;

	protected ParamEntry(String name) {
		this.name = name;
	}

	protected ParamEntry(String name, String label, boolean labelExplicit) {
		this(name);
		this.label = label;
		this.labelExplicit = labelExplicit;
	}

	public String getName() {
		return name;
	}

	/** The name its value is shown under: the label, else the name. */
	public String getLabel() {
		return label == null ? name : label;
	}

	public boolean isLabelExplicit() {
		return labelExplicit;
	}

	/** The table or schema the name is qualified with, null if none. */
	public ProcedureName getQualifier() {
		return qualifier;
	}

	protected void copyFrom(ParamEntry other) {
		label = other.label;
		labelExplicit = other.labelExplicit;
		qualifier = other.qualifier;
	}

	public boolean matchesName(String s) {
		return name != null && name.equalsIgnoreCase(s);
	}

	/** The term the entry stands for: itself. */
	public ColumnRef getTarget() {
		return this;
	}

	public SqlType getType() {
		return SqlType.getDefault();
	}
}
