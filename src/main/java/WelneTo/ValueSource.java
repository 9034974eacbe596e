package WelneTo;

/** Where a value of a result comes from: a column of its rows (ColumnSource), or something else. */
interface ValueSource {
	boolean isColumnBased();

	Object getValue(ResultRow row, int index) throws Exception;

	String getText(ResultRow row) throws Exception;

	ColumnInfo getColumn();
}
