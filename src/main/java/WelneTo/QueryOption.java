package WelneTo;

/**
 * The options of a query on a table: the table, and whether its rows are read with their ETags; also the base of the
 * statements that the SQL front end parses for the engine (CreateSchemaStatement, ParsedSelect).
 */
public class QueryOption {
	protected SortOption table;
	protected String tableName;
	private boolean includeEtag;
	private ProviderConfig config;

	/**
	 * This leaves config null. The other constructor leaves table null, so accept then visits
	 * nothing.
	 */
	public QueryOption(SortOption queriedTable, boolean includeEtag) {
		this.table = queriedTable;
		this.includeEtag = includeEtag;
	}

	public QueryOption(ProviderConfig config) {
		this.config = config;
	}

	/** The table queried. */
	public SortOption getTable() {
		return table;
	}

	public boolean isIncludeEtag() {
		return includeEtag;
	}

	public ProviderConfig getConfig() {
		return config;
	}

	/**
	 * Copies the references of all four fields, so the table object is shared.
	 */
	protected void copyFrom(QueryOption src) {
		table = src.table;
		tableName = src.tableName;
		includeEtag = src.includeEtag;
		config = src.config;
	}

	public void visit(QueryVisitor visitor) throws Exception {
		accept(visitor);
	}

	public void accept(QueryVisitor visitor) throws Exception {
		if (table != null) {
			table.accept(visitor);
		}
	}

	/** The WHERE clause; a query option has none of its own. */
	public FilterExpr getWhereClause() {
		return null;
	}

	/**
	 * These always throw here. A subclass that has a WHERE overrides them along with
	 * getWhereClause.
	 */
	public void setWhereClause(FilterExpr whereClause) {
		throw new UnsupportedOperationException();
	}

	public void addWhereClause(FilterExpr whereClause) {
		throw new UnsupportedOperationException();
	}
}
