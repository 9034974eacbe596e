package WelneTo;

/** Chooses the columns read from the rows that a DELETE removes: those that address a row. */
public interface DeleteColumnSelector {
	/**
	 * The data and the metadata come through two separate connection parameters. Any failure is
	 * passed on as a checked Exception.
	 */
	ColumnList<RowData> selectDeleteColumns(ConnectionManager dbConn, ConnectionManager metadata, QueryOption aQueryOption) throws Exception;
}
