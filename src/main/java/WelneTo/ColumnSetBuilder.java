package WelneTo;

/** The columns of a table, by position and by name. */
public class ColumnSetBuilder {
	private final ColumnInfo[] columns;

	public ColumnSetBuilder(ColumnInfo[] columns) {
		this.columns = columns;
	}

	public int size() {
		return columns.length;
	}

	public ColumnInfo get(int index) {
		return columns[index];
	}

	/** The column of a name, without regard to case; an error naming the table if it has none. */
	public ColumnInfo getColumn(String name, String table) throws ODataException {
		ColumnInfo column = findColumn(name);
		if (column == null) {
			throw QueryException.create(393218, "The column [{0}] does not exist in the table [{1}].", name, table);
		}
		return column;
	}

	/** The column of a name, without regard to case; null if the table has none. */
	public ColumnInfo findColumn(String name) {
		for (ColumnInfo column : columns) {
			if (column.getName().equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}
}
