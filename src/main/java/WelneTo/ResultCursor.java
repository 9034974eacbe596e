package WelneTo;

import java.util.List;
import java.util.Map;

/** The rows that a statement selects of given rows (QueryEvaluator), e.g. of the keys of the rows last inserted. */
class ResultCursor implements DbCursor {
	private final SqlStatement statement;
	private final DbCursor rows;
	private Map<String, ColumnSetBuilder> tableMetadata;

	ResultCursor(ConnectionManager connection, SqlStatement statement, List<ConnectionSettings> rows) throws ODataException {
		this.statement = statement;
		ResultRow result = new ResultRow();
		for (ConnectionSettings row : rows) {
			result.add(((ItemAdapter) row).getData());
		}
		// The statement is run in memory over the given rows.
		QueryEvaluator.apply(result, statement);
		this.rows = Statement.cursor(result);
	}

	/** The columns of the tables, by name in lower case: those of the statement's table give the result's columns their types. */
	void setTableMetadata(Map<String, ColumnSetBuilder> tableMetadata) {
		this.tableMetadata = tableMetadata;
	}

	public boolean next() {
		return rows.next();
	}

	public ColumnInfo[] getColumns() {
		ColumnInfo[] columns = rows.getColumns();
		// Table keys are in lower case, so the statement's table name is lowered to match. Without
		// metadata, the columns stay as the cursor gives them.
		ColumnSetBuilder table = tableMetadata == null ? null : tableMetadata.get(statement.getTableName().toLowerCase());
		for (int i = 0; i < columns.length; i++) {
			ColumnInfo column = table == null ? null : table.findColumn(columns[i].getName());
			columns[i] = column == null ? columns[i] : column;
		}
		return columns;
	}

	public Object getValue(int id) {
		return rows.getValue(id);
	}
}
