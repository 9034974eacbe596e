package WelneTo;

/** A query on a connection, run through the connection's pipeline; subclasses adjust its LIMIT first (adjustLimit). */
class QueryBuilder {
	private ConnectionManager connection;
	private Settings query;

	QueryBuilder() {
	}

	QueryBuilder(Settings query) {
		this.query = query;
	}

	/** The SELECT of the query, whose LIMIT the source takes; null for another statement. */
	protected LimitOption adjustLimit(Settings parsedSql, ExecContext parameters) throws Exception {
		// query must be set beforehand, by the constructor or by build.
		return query.getStatement() instanceof SelectStatement ? query.getStatement() : null;
	}

	QueryBuilder build(ConnectionManager connection, Settings query) {
		this.connection = connection;
		this.query = query;
		return this;
	}

	DbCursor execute(ExecContext context) throws Exception {
		// build must run first, because connection is set only there.
		return connection.getExecutor().execute(new StatementBuilder(connection, new RequestContext(query, 1)), context, 0);
	}
}
