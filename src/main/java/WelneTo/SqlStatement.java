package WelneTo;

/** A parsed SQL statement: the table it reads. */
public class SqlStatement {
	private final SortOption table;

	public SqlStatement(SortOption table) {
		this.table = table;
	}

	public SortOption getTable() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}
}
