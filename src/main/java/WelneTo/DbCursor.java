package WelneTo;

/** The rows of a statement's result, read one at a time. */
public interface DbCursor {
	/** Moves to the next row; false after the last. */
	boolean next();

	ColumnInfo[] getColumns();

	/** The value of the current row's column, by the column's id. */
	Object getValue(int id);
}
