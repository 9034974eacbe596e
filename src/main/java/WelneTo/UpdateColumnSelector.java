package WelneTo;

/** Chooses the columns read from the rows that an UPDATE changes: those that address a row. */
public interface UpdateColumnSelector {
	/**
	 * Two connections are passed, dbConn and metadata; failures are thrown to the caller.
	 */
	ColumnList<RowData> selectUpdateColumns(ConnectionManager dbConn, ConnectionManager metadata, QueryOption aQueryOption) throws Exception;
}
