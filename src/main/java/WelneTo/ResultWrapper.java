package WelneTo;

/** The result of the current statement of a batch. */
public class ResultWrapper implements DbCursor {
	private final DbCursor cursor;

	public ResultWrapper(StatementBatch batch, DbCursor cursor) {
		this.cursor = cursor;
	}

	public boolean next() {
		return cursor.next();
	}

	public ColumnInfo[] getColumns() {
		return cursor.getColumns();
	}

	public Object getValue(int id) {
		return cursor.getValue(id);
	}
}
