package WelneTo;

/**
 * A SQL statement of the engine, run against a query layer of the pipeline.
 */
public abstract class Statement {
	/** The layer that the statement's requests run against. */
	protected ODataQueryLayer service;
	protected ProviderConfig options;
	/** The SQL of the statement, parsed. */
	protected Settings request;
	protected Object parameters;
	/** The request as the converter prepared it. */
	protected RequestContext parsed;
	protected int maxRows = -1;
	/** The index of the request among those of the statement. */
	protected int requestIndex = 1;
	/** The connection that the statement runs on, and the SQL text of the statement. */
	protected ConnectionManager connection;
	protected String sql;
	protected Object metadata;
	protected ExecContext context = new ExecContext();
	/** Whether parse() checks the first word of the statement. */
	protected boolean checkCommandType = true;
	/** The request as the connection's executor runs it, with the options of the run. */
	protected StatementBuilder query;
	protected ExecContext executionOptions = new ExecContext();
	protected int resultOptions;
	/** The option bits of the statement (addOption). */
	private int features;

	/** The rows of the statement; by default those of execute(ExecContext). */
	public ResultRow run() throws Exception {
		// By default run() and createCursor() call each other, so a subclass must override one of
		// them or the calls never end.
		return rows(execute(context));
	}

	public DbCursor execute(ExecContext context) throws Exception {
		// Replaces the statement's context for later calls as well.
		this.context = context;
		return execute();
	}

	public DbCursor execute() throws Exception {
		initialize();
		return createCursor();
	}

	public void initialize() throws Exception {
	}

	/** The cursor of the statement's result; by default over the rows of run(), which reads the columns of a SELECT's table (SelectStatement.columnSet). */
	public DbCursor createCursor() throws Exception {
		// With no parsed request, or one that is not a SELECT, the columns carry only their names.
		return cursor(run(), request != null && request.getStatement() instanceof SelectStatement ? (SelectStatement) request.getStatement() : null);
	}

	public void addOption(int flag, String name) {
		// The name is not kept. Bits are OR-ed in, so they only add up and are never cleared.
		features |= flag;
	}

	public void parse() throws Exception {
		request = Settings.fromSql(sql);
	}

	/** Fails unless the word is the statement's token at the index (from 1). */
	public void expectToken(int index, String word) throws Exception {
		java.util.List<String> tokens = Settings.tokenize(sql);
		// Having fewer tokens than the index fails the same way as a wrong word.
		if (tokens.size() < index || !tokens.get(index - 1).equalsIgnoreCase(word)) {
			throw QueryException.create(393218, "Expected [{0}] in the statement: {1}", word, sql);
		}
	}

	public QueryExecutor getQueryExecutor() throws Exception {
		return connection.getExecutor();
	}

	public StatementBuilder prepareQuery(QueryExecutor executor, RequestContext context) {
		return new StatementBuilder(connection, context);
	}

	/** Drops the metadata that the connection keeps, so that it is read again. */
	public void resetSchemaCache() {
		connection.clearMetadataCache();
	}

	public String getSql() {
		return sql;
	}

	public Object getParameters() {
		return parameters;
	}

	public Object getMetadata() {
		return metadata;
	}

	public int getFeatures() {
		return features;
	}

	public void close() throws Exception {
	}

	public DbCursor getResult() throws Exception {
		return null;
	}

	/** The rows of a result, read one at a time. */
	static DbCursor cursor(ResultRow result) {
		return cursor(result, null);
	}

	/** The rows of a result; a column of the SELECT's table (not an expression's label) as the table has it: key, type and size. */
	static DbCursor cursor(ResultRow result, SelectStatement select) {
		java.util.List<String> names = result.getColumns();
		ColumnInfo[] columns = new ColumnInfo[names.size()];
		for (int i = 0; i < columns.length; i++) {
			// Expression labels and columns the table does not know get only a name.
			ColumnInfo known = select == null || select.columnSet == null || select.getExpressions().containsKey(names.get(i)) ? null : select.columnSet.findColumn(names.get(i));
			ItemData column = new ItemData();
			column.put("ColumnName", names.get(i));
			columns[i] = known != null ? new ColumnInfo(i, known) : new ColumnInfo(new ItemAdapter(column), i);
		}
		java.util.Iterator<ItemAdapter> rows = result.getRows().iterator();
		return new DbCursor() {
			private ItemAdapter row;

			public boolean next() {
				// After next() returns false, row is null; getValue is valid only after next()
				// returns true.
				row = rows.hasNext() ? rows.next() : null;
				return row != null;
			}

			public ColumnInfo[] getColumns() {
				return columns;
			}

			public Object getValue(int id) {
				return row.getValue(names.get(id));
			}
		};
	}

	/** The rows of a cursor, read to its end, under the names of its columns. */
	static ResultRow rows(DbCursor cursor) {
		ResultRow result = new ResultRow();
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (ColumnInfo column : cursor.getColumns()) {
			names.add(column.getName());
		}
		while (cursor.next()) {
			ItemData row = new ItemData();
			for (int i = 0; i < names.size(); i++) {
				// Values are stored as text; null stays null.
				row.put(names.get(i), java.util.Objects.toString(cursor.getValue(i), null));
			}
			result.add(row);
		}
		// The columns come from the cursor, so they are set even when there are no rows.
		result.setColumns(names);
		return result;
	}

	public ProviderConfig getOptions() {
		return options;
	}

	public int getRequestPath() {
		return requestIndex;
	}

	public int getMaxRows() {
		return maxRows;
	}
}
