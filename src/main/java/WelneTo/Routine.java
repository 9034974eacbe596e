package WelneTo;

/** A procedure of the catalog: the row that sys_procedures lists for it, read by property name. */
public class Routine {
	protected final ItemAdapter row;

	public Routine(ItemAdapter row) {
		this.row = row;
	}

	public String getName() {
		return row.getValue("ProcedureName");
	}

	/** The type of the value that the procedure returns, if it names one. */
	public String getDataType() {
		return row.getValue("DataTypeName");
	}

	public String getRemarks() {
		return row.getValue("Description");
	}

	public String getAttribute(String name) {
		return row.getValue(name);
	}

	public String getProperty(String name) {
		return getAttribute(name);
	}

	public String getAnnotation(String name) {
		return getAttribute(name);
	}
}
