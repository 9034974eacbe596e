package WelneTo;

import java.util.List;

/** The rows of a system table, read one at a time by the table's columns. */
public class ResultSetImpl implements DbCursor {
	private final List<ConnectionSettings> rows;
	private final ColumnInfo[] columns;
	private int index = -1;

	public ResultSetImpl(ConnectionContext context, List<ConnectionSettings> rows, ColumnInfo[] columns) {
		this.rows = rows;
		this.columns = columns;
	}

	public boolean next() {
		return ++index < rows.size();
	}

	public ColumnInfo[] getColumns() {
		return columns;
	}

	public Object getValue(int id) {
		try {
			return rows.get(index).getValue(columns[id].getName());
		} catch (ODataException e) {
			throw new IllegalStateException(e);
		}
	}
}
