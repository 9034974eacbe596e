package WelneTo;

import java.util.List;

/**
 * A named cursor: runs a statement through the pipeline of its connection and moves through the rows of the result,
 * forward and back.
 */
public class ResultSetCore {
	private final String cursorName;
	private final ConnectionManager connection;
	private String sql;
	private List<ItemAdapter> rows;
	private List<String> columns;
	private int position = -1;
	private int affected = -1;
	private int maxRows = -1;

	public ResultSetCore(String cursorName) {
		this(cursorName, null);
	}

	public ResultSetCore(String cursorName, ConnectionManager connection) {
		this.cursorName = cursorName;
		this.connection = connection;
	}

	public boolean isOpen() {
		return rows != null;
	}

	/** Reads the statement, to run it later. */
	public void prepare(String sql) throws ODataException {
		// The statement is parsed only so that bad SQL fails here; sql is kept only if it parses.
		Settings.fromSql(sql);
		this.sql = sql;
	}

	public void execute(String sql) throws Exception {
		if (connection == null) {
			throw error("execute");
		}
		QueryExecutor executor = connection.getExecutor();
		// If run fails, the previous result and sql stay as they were.
		executor.request = Settings.fromSql(sql);
		executor.maxRows = maxRows;
		ResultRow result = executor.run();
		this.sql = sql;
		rows = result.getRows();
		columns = result.getColumns();
		position = -1;
		// For a statement other than SELECT, the count is the number of rows in the result.
		affected = executor.request.getStatementType() == StatementType.SELECT ? -1 : rows.size();
	}

	/** The rows that an INSERT, UPDATE or DELETE changed; -1 for a query. */
	public int affectedRows() throws Exception {
		open("affectedRows");
		return affected;
	}

	public int columnCount() throws Exception {
		open("columnCount");
		return columns.size();
	}

	public ItemAdapter nextRow() throws Exception {
		// Position stops one past the last row, so currentRow is null there and previousRow
		// returns the last row. With 3 rows, positions go 0, 1, 2, 3, 3.
		position = Math.min(position + 1, open("nextRow").size());
		return currentRow();
	}

	/** The next rows, at most rowCount of them. */
	public ItemAdapter[] fetchRows(int rowCount) throws Exception {
		// With 3 rows, position -1 and rowCount 2, this returns rows 0 and 1 and leaves position
		// at 1. A negative rowCount throws from subList.
		List<ItemAdapter> next = open("fetchRows").subList(Math.min(position + 1, rows.size()), Math.min(position + 1 + rowCount, rows.size()));
		position += next.size();
		return next.toArray(new ItemAdapter[0]);
	}

	public ItemAdapter previousRow() throws Exception {
		open("previousRow");
		position = Math.max(position - 1, -1);
		return currentRow();
	}

	public ItemAdapter firstRow() throws Exception {
		open("firstRow");
		// On an empty result, currentRow is null after this.
		position = 0;
		return currentRow();
	}

	/** The row the cursor stands on; null before the first row and after the last. */
	public ItemAdapter currentRow() {
		return rows != null && position >= 0 && position < rows.size() ? rows.get(position) : null;
	}

	public void setMaxRows(int rowCount) {
		maxRows = rowCount;
	}

	public Exception error(String methodName) {
		return new ODataException("", StringUtils.format("The cursor [{0}] can't run {1}: {2}.", cursorName, methodName,
				connection == null ? "it has no connection" : "it has no open result"));
	}

	public String getCursorName() {
		return cursorName;
	}

	public String getSql() {
		return sql;
	}

	public void close() {
		// Position is kept, and only execute resets it. isOpen is false afterwards.
		rows = null;
	}

	static String typeName(java.sql.JDBCType type, ProviderConfig dialect) {
		return type.getName();
	}

	private List<ItemAdapter> open(String methodName) throws Exception {
		if (rows == null) {
			throw error(methodName);
		}
		return rows;
	}
}
