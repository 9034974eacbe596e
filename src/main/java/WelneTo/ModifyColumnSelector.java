/*
 * Picks the columns an UPDATE or a DELETE needs from a table: each key column, each column named
 * in the table's comma-separated update or delete required-columns property, and etag when
 * needsEtag approves. The two methods differ only in which property they read.
 */
package WelneTo;

public class ModifyColumnSelector extends ColumnSelectorBase implements UpdateColumnSelector, DeleteColumnSelector {
	@Override
	public ColumnList<RowData> selectUpdateColumns(ConnectionManager dbConn, ConnectionManager metadata, QueryOption aQueryOption) throws Exception {
		ColumnList<RowData> ret = new ColumnList<>();

		SortOption table = aQueryOption.getTable();
		ColumnInfo[] cols = metadata.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		// getTables is read at index 0, so the table must be known to the metadata; a missing
		// property is defaulted to an empty string before splitting. With key Id and the property
		// "Name,Code", the result holds Id, Name and Code in table column order.
		String[] requiredColumns = StringUtils.split(StringUtils.defaultIfEmpty(metadata.getTables(table.getCatalog(), table.getSchema(), table.getName())[0].getProperty("other:updaterequiredcolumns"), ""), true, ",");

		for (ColumnInfo col : cols) {
			String colName = col.getName();

			// The else keeps a key column that is also listed as required from being added twice.
			if (col.isKey()) {
				ret.add(new ColumnName(colName, colName));
			} else if (StringUtils.contains(requiredColumns, colName, true)) {
				ret.add(new ColumnName(colName, colName));
			}
		}

		if (needsEtag(aQueryOption.isIncludeEtag()))
			ret.add(new ColumnName("etag", "etag"));

		return ret;
	}

	@Override
	public ColumnList<RowData> selectDeleteColumns(ConnectionManager dbConn, ConnectionManager metadata, QueryOption aQueryOption) throws Exception {
		ColumnList<RowData> ret = new ColumnList<>();

		SortOption table = aQueryOption.getTable();
		ColumnInfo[] cols = metadata.getColumns(table.getCatalog(), table.getSchema(), table.getName());
		String[] requiredColumns = StringUtils.split(StringUtils.defaultIfEmpty(metadata.getTables(table.getCatalog(), table.getSchema(), table.getName())[0].getProperty("other:deleterequiredcolumns"), ""), true, ",");

		for (ColumnInfo col : cols) {
			String colName = col.getName();

			if (col.isKey()) {
				ret.add(new ColumnName(colName, colName));
			} else if (StringUtils.contains(requiredColumns, colName, true)) {
				ret.add(new ColumnName(colName, colName));
			}
		}

		if (needsEtag(aQueryOption.isIncludeEtag()))
			ret.add(new ColumnName("etag", "etag"));

		return ret;
	}
}
