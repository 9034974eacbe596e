package WelneTo;

/** The name of a function, procedure or table, maybe qualified with its schema (schema.name). */
public class ProcedureName {
	private final String name;

	public ProcedureName(String name) {
		this.name = name;
	}

	/** The name without its qualifier. */
	public String getName() {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public boolean isQualified() {
		return name.indexOf('.') >= 0;
	}

	public boolean isWildcard() {
		return getName().equals("*");
	}
}
