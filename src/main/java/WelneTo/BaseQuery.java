package WelneTo;

import java.util.HashMap;
import java.util.Map;

/** A query of the engine on a connection: its table among the connection's, that table's columns, and its result. */
abstract class BaseQuery {
	protected ConnectionManager connection;
	protected Settings query;
	/** The table of the query, null when the connection has none of its name (resolveTable). */
	protected UrlBuilder table;
	/** The columns of the query's table, by its name in lower case. */
	protected Map<String, ColumnSetBuilder> tableMetadata = new HashMap<String, ColumnSetBuilder>();
	private ExecContext parameters = new ExecContext();

	/** Reads the columns of the query's table, when the connection has it. */
	public void prepare() throws Exception {
		UrlBuilder found = find();
		if (found != null) {
			// The key is the table's name in lower case. The schema is the one of the table found,
			// not the query's.
			tableMetadata.put(found.getName().toLowerCase(), new ColumnSetBuilder(connection.getColumns(null, found.getSchemaName(), found.getName())));
		}
	}

	protected void resolveTable() throws ODataException {
		table = find();
	}

	private UrlBuilder find() throws ODataException {
		SortOption source = query.getSource();
		// The connection's schema is used when the source names none. Only the first match counts.
		UrlBuilder[] tables = connection.getTables(null, StringUtils.defaultIfEmpty(source.getSchema(), connection.getSchemaName()), source.getName());
		return tables.length > 0 ? tables[0] : null;
	}

	/** The rows of the query, run through the connection's pipeline. */
	public DbCursor createResult() throws Exception {
		// A new pipeline is built on each call. The parameters object is shared between calls.
		return new QueryBuilder().build(connection, query).execute(parameters);
	}

	public void setQuery(Settings query) {
		this.query = query;
	}

	public ExecContext getParameters() {
		return parameters;
	}
}
