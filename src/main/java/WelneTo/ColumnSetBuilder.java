package WelneTo;

/** The columns of a table, by position and by name. */
public class ColumnSetBuilder {
	private ColumnInfo[] columns;

	public ColumnSetBuilder(ColumnInfo[] columns) {
		this.columns = columns.clone();
	}

	public int indexOf(ColumnInfo column) {
		return java.util.Arrays.asList(columns).indexOf(column);
	}

	public void add(ColumnInfo column) {
		columns = java.util.Arrays.copyOf(columns, columns.length + 1);
		columns[columns.length - 1] = column;
	}

	public void remove(ColumnInfo column) {
		java.util.List<ColumnInfo> list = new java.util.ArrayList<ColumnInfo>(java.util.Arrays.asList(columns));
		list.remove(column);
		columns = list.toArray(new ColumnInfo[0]);
	}

	public void replace(int index, ColumnInfo column) {
		columns[index] = column;
	}

	/** The columns as the changes left them. */
	public ColumnInfo[] build() {
		return columns.clone();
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
