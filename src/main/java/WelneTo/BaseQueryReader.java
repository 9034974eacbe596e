/*
 * Each ODataSource hook overridden here forwards to a protected method under another name, whose
 * default calls the matching super implementation. Subclasses therefore change a step under the
 * new name while the inherited flow runs unchanged. prepare and finish bracket a run: prepare
 * attaches the store and keeps its settings, and finish hands this class's flags and version to
 * the inherited fields before execute.
 */
package WelneTo;

import java.util.Hashtable;

/** ODataSource under the hook names of ODataQueryReader (its twin ODataLoader uses ODataSource's own). */
public abstract class BaseQueryReader extends ODataSource {
	protected boolean resolved, expandable, isolationPending, companyPending;
	protected ConnectionManager config, writer;
	/**
	 * odataVersion starts at "4.0" and reaches the inherited version only when finish runs.
	 */
	protected String odataVersion = "4.0", selectStatement;
	/** The operation's store; options is the table written (ODataSource's context). */
	protected DataStore context;
	protected UrlBuilder options;

	@Override
	protected void load(DataStore dataStore) throws ODataException {
		initialize(dataStore);
	}

	public void initialize(DataStore dataStore) throws ODataException {
		super.load(dataStore);
	}

	/**
	 * Call before finish: after attach it records the store as context and copies the inherited
	 * properties and output into config and writer.
	 */
	protected void prepare(DataStore dataStore) throws ODataException {
		attach(dataStore);
		config = properties;
		writer = output;
		context = dataStore;
	}

	protected void finish(DataStore dataStore) throws ODataException {
		// The values are copied just before execute, so later changes to resolved, expandable or
		// odataVersion don't reach this run.
		recursive = resolved;
		useBatch = expandable;
		version = odataVersion;
		execute(dataStore);
	}

	@Override
	protected void query(DataStore dataStore, Hashtable<String, ColumnInfo> columns, Navigable from, String entityName, String name, String tableUrl,
			String selection, FilterExpr filterExpr) throws ODataException {
		// tableUrl and name trade places twice: with name "Items" and tableUrl "u", executeQuery
		// gets baseUrl "u" and uri "Items", and super.query again receives "Items" then "u".
		executeQuery(dataStore, columns, from, entityName, tableUrl, name, selection, filterExpr);
	}

	/** query, with the URL (tableUrl) as baseUrl and the table's name as uri. */
	protected void executeQuery(DataStore store, Hashtable<String, ColumnInfo> columns, Navigable nav, String entityName, String baseUrl, String uri, String selection,
			FilterExpr expr) throws ODataException {
		super.query(store, columns, nav, entityName, uri, baseUrl, selection, expr);
	}

	@Override
	protected void addColumn(ColumnInfo column, String odataName, UrlBuilder table, String refName, Hashtable<String, ColumnInfo> columns) throws ODataException {
		filterEntry(column, odataName, table, refName, columns);
	}

	protected void filterEntry(ColumnInfo column, String odataName, UrlBuilder table, String refName, Hashtable<String, ColumnInfo> columns) throws ODataException {
		super.addColumn(column, odataName, table, refName, columns);
	}

	@Override
	protected void fetch(int index, String entityName, FilterExpr where, TokenSource names, QueryFilter row, String url) throws ODataException {
		resolveValue(index, entityName, where, names, row, url);
	}

	protected void resolveValue(int index, String entityName, FilterExpr where, TokenSource names, QueryFilter row, String command) throws ODataException {
		super.fetch(index, entityName, where, names, row, command);
	}

	@Override
	protected void collectColumns(Hashtable<String, EdmProperty> properties, TokenSource names, Hashtable<String, EdmProperty> lower, QueryFilter values)
			throws ODataException {
		applyMappings(properties, names, lower, values);
	}

	protected void applyMappings(Hashtable<String, EdmProperty> properties, TokenSource names, Hashtable<String, EdmProperty> lower, QueryFilter values)
			throws ODataException {
		super.collectColumns(properties, names, lower, values);
	}

	@Override
	protected void beforeRequest(DataStore dataStore) throws ODataException {
		// firstRequest is captured before the super hook runs, so an override of
		// applyIsolationHeaders can read it.
		isolationPending = firstRequest;
		applyIsolationHeaders(dataStore);
	}

	protected void applyIsolationHeaders(DataStore dataStore) throws ODataException {
		super.beforeRequest(dataStore);
	}

	@Override
	protected String getQueryString() throws ODataException {
		// options is set before the string is built; this path always passes null tokens.
		options = super.context;
		return buildCompanyFilter(null);
	}

	protected String buildCompanyFilter(TokenSource tokens) throws ODataException {
		return super.getQueryString();
	}

	@Override
	public String getPath() {
		// The path comes only from the subclass's prefix.
		return getPathPrefix();
	}

	public abstract String getPathPrefix();
}
