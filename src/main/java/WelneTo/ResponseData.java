package WelneTo;

import java.util.Vector;

/** A row of a result as the response writers read it: its column names and values. */
public class ResponseData {
	private final ItemAdapter row;

	public ResponseData(ItemAdapter row) {
		this.row = row;
	}

	public Vector<String> getColumnNames(String pattern, boolean all) {
		return new Vector<String>(row.getData().getNames());
	}

	public Vector<String> getValues(String name, boolean all) {
		return new Vector<String>(row.getData().getAll(name));
	}

	public String getValue(String name) {
		return row.getValue(name);
	}
}
