package WelneTo;

/** The rows of a statement's result, read one at a time. */
public interface DbCursor {
	/** Moves to the next row; false after the last. */
	boolean next();

	ColumnInfo[] getColumns();

	/** The value of the current row's column, by the column's id. */
	Object getValue(int id);

	/** The value for a SQL type (java.sql.Types); a plain cursor gives it as it is. */
	default Object getValue(int id, int targetType) throws Exception {
		return getValue(id);
	}

	default Object getValueOf(int id) throws Exception {
		return getValue(id);
	}

	default boolean wasNull() throws Exception {
		return false;
	}

	default boolean isNullAt(int id) throws Exception {
		return getValue(id) == null;
	}

	default void close() throws Exception {
	}

	default int getColumnCount() {
		return getColumns().length;
	}

	/** The number of rows, -1 when not known before they are read. */
	default int getRowCount() throws Exception {
		return -1;
	}

	default void setOptions(CursorOptions options) {
	}
}
