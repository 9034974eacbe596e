package WelneTo;

/** A query on a connection, run through the connection's pipeline; subclasses adjust its LIMIT first (adjustLimit). */
class QueryBuilder {
	private ConnectionManager2 connection;
	private Settings query;

	QueryBuilder build(ConnectionManager2 connection, Settings query) {
		this.connection = connection;
		this.query = query;
		return this;
	}

	DbCursor execute(ExecContext context) throws Exception {
		return connection.getExecutor().execute(new StatementBuilder(connection, new RequestContext(query, 1)), context, 0);
	}
}
