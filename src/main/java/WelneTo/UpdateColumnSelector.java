package WelneTo;

/** Chooses the columns read from the rows that an UPDATE changes: those that address a row. */
public interface UpdateColumnSelector {
	ColumnList<RowData> selectUpdateColumns(ConnectionManager2 dbConn, ConnectionManager2 metadata, QueryOption aQueryOption) throws Exception;
}
