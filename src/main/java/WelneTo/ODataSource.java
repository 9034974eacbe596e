package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The OData write engine: runs the INSERT, UPDATE or DELETE of the query on the table's entity set through ODataClient
 * (SearchOperation's insert, update, delete and batch), a request per row, or one $batch changeset for several rows
 * when useBatch is set. UPDATE and DELETE address each row by the columns that the table's key column provider
 * (ModifyColumnSelector) chooses: the keys, the required columns and the ETag, taken from a WHERE that gives them all,
 * else (recursive) read from the rows that the WHERE matches. Pushes a row with the key of each row added or changed.
 * Subclasses adjust the requests through the hooks query, addColumn, fetch, collectColumns, callService, beforeRequest
 * and getQueryString.
 */
public abstract class ODataSource implements Navigable {
	/** Read the rows that the WHERE matches, when it does not give the columns that address them. */
	protected boolean recursive;
	/** Bind navigation values by reference; the tables written here have no navigation columns. */
	protected boolean bindOnNavigations;
	/** Send the requests of several rows in one $batch. */
	protected boolean useBatch;
	/** No request has been sent yet. */
	protected boolean firstRequest;
	/** The connection, and the settings of the requests. */
	protected ConnectionManager properties, output;
	/** The format of the bodies and the OData version of the service. */
	protected String format = "JSON", version = "4.0";
	/**
	 * Null until attach. execute tells its first call (load the settings) from a later one (run
	 * the statement) by this.
	 */
	protected DataStore store;
	/** The table written: its row of sys_tables. */
	protected UrlBuilder context;

	private SqlStatement statement;
	private ColumnInfo[] columns;
	/**
	 * The columns the statement writes, keyed by their name in the statement. addColumn fills it.
	 */
	private final Hashtable<String, ColumnInfo> written = new Hashtable<String, ColumnInfo>();
	private String queryString;
	/**
	 * The SQL names of the key columns, in the table's column order. key() and report follow this
	 * order.
	 */
	private final List<String> keyColumns = new ArrayList<String>();
	private final List<String> batch = new ArrayList<String>();
	private final List<QueryFilter> changed = new ArrayList<QueryFilter>();
	/**
	 * The number of rows to write. A $batch is used only when this is more than one and useBatch
	 * is set.
	 */
	private int rowCount;

	/** The engine's call: the subclass loads its settings (load), which runs the statement here once attached. */
	@Override
	public void execute(DataStore dataStore) throws ODataException {
		// load must set store before it calls execute again, else the two methods call each other
		// without end.
		if (store == null) {
			load(dataStore);
			return;
		}
		statement = ((Settings) store.getObject("query")).getStatement();
		context = BusinessCentralConnector.getTableMetadata(properties, store, statement.getTable());
		columns = ConfigParser.getColumns(store, context.getCatalog(), context.getSchema(), context.getName());
		String entity = StringUtils.defaultIfEmpty(context.getProperty("entity"), context.getName());
		// Ordinals 1, 2 and 3 pick IsInsertable, IsUpdateable and IsDeletable. An unset property
		// allows the statement.
		if (!StringUtils.toBoolean(context.getProperty(new String[] { "IsInsertable", "IsUpdateable", "IsDeletable" }[statement.getStatementType().ordinal() - 1]), true)) {
			throw QueryException.create(393218, "The table [{0}] does not allow {1}.", context.getName(), statement.getStatementType());
		}
		// This must be read before customurlparams is removed from output, since every request
		// copies output. sendBatch puts it back from queryString.
		queryString = getQueryString();
		output.remove("customurlparams");
		Hashtable<String, EdmProperty> keys = new Hashtable<String, EdmProperty>();
		for (ColumnInfo column : columns) {
			if (column.isKey()) {
				keys.put(column.getInternalName(), property(column, null));
				keyColumns.add(column.getName());
			}
		}
		String tableUrl = callService(keys, context, StringUtils.toDouble(version, 4), recursive, output, context.getProperty("other:fullCompanyUrl"));
		// The columns written are those of the first row of values. An INSERT drops any column
		// that only later rows name.
		for (String name : statement.getValues().isEmpty() ? new ArrayList<String>() : statement.getValues().get(0).keySet()) {
			ColumnInfo column = column(name);
			addColumn(column, column.getInternalName(), context, name, written);
		}
		if (statement.getStatementType() == StatementType.INSERT) {
			rowCount = statement.getValues().size();
			query(store, written, new SearchOperation(), entity, context.getName(), tableUrl, String.join(",", keyColumns), statement.getWhere());
		} else {
			List<QueryFilter> rows = rows();
			rowCount = rows.size();
			for (int i = 0; i < rows.size(); i++) {
				// Each row is addressed as tableUrl(key), e.g. .../items(5) for one integer key of
				// 5.
				fetch(i, entity, statement.getWhere(), rows.get(i), rows.get(i), tableUrl + "(" + key(rows.get(i)) + ")");
			}
		}
		// This runs after every row, so the $batch holds them all. With no batched request it
		// sends nothing.
		sendBatch();
	}

	/** Reads the operation's settings, then runs the statement (execute). */
	protected void load(DataStore dataStore) throws ODataException {
		attach(dataStore);
		// attach has set store, so this second execute runs the statement.
		execute(dataStore);
	}

	/** Takes the connection, and the request settings: the connection's, then the operation's input. */
	protected void attach(DataStore dataStore) throws ODataException {
		store = dataStore;
		properties = (ConnectionManager) dataStore.getObject("connection");
		output = new ConnectionManager(properties);
		StringUtils.applySettings(dataStore.getConnection(), output, true);
		firstRequest = true;
	}

	@Override
	public String getName() {
		return getPath();
	}

	public abstract String getPath();

	/** Posts each row of the INSERT (the values of the columns) to tableUrl, or to the row's own (rowUrl): a URL, or one ending in '/' that the entity set follows. */
	protected void query(DataStore dataStore, Hashtable<String, ColumnInfo> columns, Navigable from, String entityName, String name, String tableUrl,
			String selection, FilterExpr filterExpr) throws ODataException {
		for (LinkedHashMap<String, String> row : statement.getValues()) {
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			row.forEach((column, value) -> {
				if (columns.containsKey(column)) {
					values.put(column, value);
				}
			});
			// rowUrl sees the whole row, including columns that are not written. A URL ending in
			// '/' gets the entity set appended.
			String url = rowUrl(tableUrl, new QueryFilter(row));
			send(from, "POST", (url.endsWith("/") ? url + encode(entityName) : url) + queryString, null, body(new QueryFilter(values)), null);
		}
	}

	/** The URL that a row of the INSERT is posted to: the table's, unless the row names another (its parent's). */
	protected String rowUrl(String tableUrl, QueryFilter row) throws ODataException {
		return tableUrl;
	}

	/** Adds the column to those that the request writes, under its name in the statement. */
	protected void addColumn(ColumnInfo column, String odataName, UrlBuilder table, String refName, Hashtable<String, ColumnInfo> columns) throws ODataException {
		columns.put(refName, column);
	}

	/** Sends the UPDATE (the SET values) or DELETE of one row to its URL (url), with the row's ETag. */
	protected void fetch(int index, String entityName, FilterExpr where, TokenSource names, QueryFilter row, String url) throws ODataException {
		boolean update = statement.getStatementType() == StatementType.UPDATE;
		Hashtable<String, EdmProperty> body = new Hashtable<String, EdmProperty>();
		if (update) {
			// This is a copy, so retainAll leaves the statement's values unchanged. Every row gets
			// the same SET values.
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>(statement.getValues().get(0));
			values.keySet().retainAll(written.keySet());
			body = body(new QueryFilter(values));
		}
		// The ETag read with the row, or null when the row has no etag value.
		send(new SearchOperation(), update ? "PATCH" : "DELETE", url + queryString, row.get("etag"), body, row);
	}

	/** The body of a row: each named column's value as its OData property (a.b for a complex one), by name and by lower-case name. */
	protected void collectColumns(Hashtable<String, EdmProperty> properties, TokenSource names, Hashtable<String, EdmProperty> lowerCaseProperties,
			QueryFilter values) throws ODataException {
		for (String name : names.getTokens()) {
			// Each name must be in written. Both callers of body pass only names kept from it.
			EdmProperty property = property(written.get(name), values.get(name));
			properties.put(property.name, property);
			lowerCaseProperties.put(property.name.toLowerCase(), property);
		}
	}

	/** The URL of the table's entity set: the entity's name under the company's URL (baseUrl). */
	protected String callService(Hashtable<String, EdmProperty> keys, UrlBuilder meta, double version, boolean deep, ConnectionSettings request, String baseUrl)
			throws ODataException {
		return baseUrl + encode(StringUtils.defaultIfEmpty(meta.getProperty("entity"), meta.getName()));
	}

	/** Before each request: the format and OData version of its settings. */
	protected void beforeRequest(DataStore dataStore) throws ODataException {
		output.set("format", format);
		output.set("odataversion", version);
	}

	/** What the URLs of the requests end with: the request's custom URL parameters, if any. */
	protected String getQueryString() throws ODataException {
		return StringUtils.isEmpty(output.get("customurlparams")) ? "" : "?" + output.get("customurlparams");
	}

	private Hashtable<String, EdmProperty> body(QueryFilter values) throws ODataException {
		Hashtable<String, EdmProperty> properties = new Hashtable<String, EdmProperty>(), lower = new Hashtable<String, EdmProperty>();
		collectColumns(properties, values, lower, values);
		// With this class's collectColumns every name passes. An override drops a property by
		// leaving it out of lower.
		properties.keySet().removeIf(name -> !lower.containsKey(name.toLowerCase()));
		return properties;
	}

	/** Sends a request (POST, PATCH, DELETE) through the operation, or keeps it for the $batch when several rows are written. */
	private void send(Navigable operation, String method, String url, String etag, Hashtable<String, EdmProperty> body, QueryFilter row) throws ODataException {
		beforeRequest(store);
		firstRequest = false;
		boolean useEtags = output.getBoolean("useetags", true);
		// A single row is sent at once even with useBatch. Content-ID numbers the parts from 1.
		// If-Match goes only on PATCH and DELETE while useetags is on (the default), with "*" when
		// no ETag is known. A DELETE part has no body.
		if (useBatch && rowCount > 1) {
			batch.add("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\nContent-ID: " + (batch.size() + 1) + "\r\n\r\n" + method + " "
					+ url + " HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json\r\n"
					+ (useEtags && !method.equals("POST") ? "If-Match: " + StringUtils.defaultIfEmpty(etag, "*") + "\r\n" : "") + "\r\n"
					+ (method.equals("DELETE") ? "" : EntityBodyBuilder.buildJson(url, "", "", null, null, body, StringUtils.toDouble(version, 4),
							new FormatV4(), true, method.equals("POST") ? "insert" : "update")) + "\r\n");
			// The row's key is pushed only after the $batch has been sent.
			if (row != null) {
				changed.add(row);
			}
			return;
		}
		ConnectionManager request = new ConnectionManager(output);
		request.set("operation", method.equals("POST") ? "insert" : method.equals("PATCH") ? "update" : "delete");
		// An insert posts to customUrl. Update and delete address the entity by its URL as id.
		request.set(method.equals("POST") ? "customUrl" : "id", url);
		if (etag != null) {
			request.set("etag", etag);
		}
		for (EdmProperty property : body.values()) {
			request.add("propertyname", property.name);
			// A null goes as the text "null" with propertyisnull true, which tells it apart from
			// the string "null".
			request.add("propertyvalue", property.value == null ? "null" : property.value);
			request.add("propertytype", property.type);
			request.add("propertyisnull", String.valueOf(property.value == null));
		}
		report(store.invokeWithFeed(operation, request), row);
	}

	/** Sends the requests kept as one $batch changeset: all or none of them take effect. */
	private void sendBatch() throws ODataException {
		if (batch.isEmpty()) {
			return;
		}
		// A random boundary, so that no request's text contains it. For example, id x gives
		// --batch_x, then --changeset_x before each part, then --changeset_x-- and --batch_x-- at
		// the end.
		String id = UUID.randomUUID().toString();
		StringBuilder body = new StringBuilder("--batch_" + id + "\r\nContent-Type: multipart/mixed; boundary=changeset_" + id + "\r\n\r\n");
		for (String part : batch) {
			body.append("--changeset_").append(id).append("\r\n").append(part);
		}
		body.append("--changeset_").append(id).append("--\r\n--batch_").append(id).append("--\r\n");
		ConnectionManager request = new ConnectionManager(output);
		request.set("operation", "batch");
		request.set("batchid", id);
		request.set("postdata", body.toString());
		// queryString starts with '?', which customurlparams leaves out.
		if (!queryString.isEmpty()) {
			request.set("customurlparams", queryString.substring(1));
		}
		ConnectionSettings[] rows = store.invokeWithFeed(new SearchOperation(), request);
		// Inserted rows take their keys from the response. Updated or deleted rows take them from
		// the rows kept in changed.
		if (statement.getStatementType() == StatementType.INSERT) {
			report(rows, null);
		}
		for (QueryFilter row : changed) {
			report(new ConnectionSettings[0], row);
		}
	}

	/** Pushes the key of the row changed, or of each row that the service returned (an entity, or its id URL). */
	private void report(ConnectionSettings[] returned, QueryFilter row) throws ODataException {
		// An updated or deleted row pushes its own key values, with one flush per row.
		if (row != null) {
			for (String name : keyColumns) {
				store.setProperty(name, row.get(name));
			}
			store.flush();
			return;
		}
		for (ConnectionSettings entity : returned) {
			for (String name : keyColumns) {
				String odataName = column(name).getInternalName(), value = entity.getValue(odataName);
				// When the entity has no key property, its id URL is taken whole.
				if (value == null) {
					value = entity.getValue("@id_");
				} else if (value.matches("(?i)https?://.*")) {
					for (String pair : EntityBodyBuilder.parseEntityId(value)) {
						value = !pair.contains("=") || pair.startsWith(odataName + "=") ? pair.substring(pair.indexOf('=') + 1) : value;
					}
				}
				store.setProperty(name, value);
			}
			store.flush();
		}
	}

	/**
	 * The rows that the UPDATE or DELETE changes, each with the values of the columns that the key column provider
	 * chooses: from the WHERE when it gives them all and nothing else, else read from the rows it matches.
	 */
	private List<QueryFilter> rows() throws ODataException {
		boolean update = statement.getStatementType() == StatementType.UPDATE;
		QueryOption option = new QueryOption(new SortOption(context.getCatalog(), context.getSchema(), context.getName()), output.getBoolean("useetags", true));
		ColumnList<RowData> keys;
		try {
			// The provider is a class in DriverRegistry.defaultConfig, built by its no-argument
			// constructor. Any failure, including the cast, is wrapped.
			Object selector = ((Class<?>) DriverRegistry.defaultConfig.get(update ? ProviderOption.UpdateQueryKeyColumnProvider
					: ProviderOption.DeleteQueryKeyColumnProvider)).getDeclaredConstructor().newInstance();
			keys = update ? ((UpdateColumnSelector) selector).selectUpdateColumns(properties, properties, option)
					: ((DeleteColumnSelector) selector).selectDeleteColumns(properties, properties, option);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		List<QueryFilter> rows = new ArrayList<QueryFilter>();
		LinkedHashMap<String, String> given = new LinkedHashMap<String, String>();
		for (RowData key : keys) {
			// A key column's value comes only from the WHERE. There is none when the statement has
			// no WHERE.
			String value = statement.getWhere() == null ? null : ConfigParser.findColumnValue(statement.getWhere(), key.getName());
			if (value != null) {
				given.put(key.getName(), value);
			}
		}
		// No read is needed when the WHERE is just ANDed equalities giving every chosen column.
		// For example, WHERE Id = 5 with keys [Id] gives one row {Id=5}. A missing WHERE never
		// qualifies.
		if (given.size() == keys.size() && onlyEquals(statement.getWhere(), keys)) {
			rows.add(new QueryFilter(given));
			return rows;
		} else if (!recursive) {
			throw QueryException.create(393218, "The WHERE of an UPDATE or DELETE on [{0}] must give the columns {1}.", context.getName(), keys.stream().map(RowData::getName).toList());
		}
		QueryExecutor executor = properties.getExecutor();
		// A SELECT of the table with the statement's WHERE and criteria. When it matches no rows,
		// no request is sent.
		executor.request = ((Settings) store.getObject("query")).withStatement(new SelectStatement(statement.getTable(), new ArrayList<String>(), false,
				statement.getWhere(), new LinkedHashMap<String, Boolean>(), -1, 0, statement.getCriteria()));
		ResultRow read;
		try {
			read = executor.run();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		for (ItemAdapter item : read.getRows()) {
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			for (RowData key : keys) {
				// Each value is read by the column's alias in the result but kept under its name.
				row.put(key.getName(), item.getValue(key.getAlias()));
			}
			rows.add(new QueryFilter(row));
		}
		return rows;
	}

	/** Whether the condition is column = value comparisons of the columns, joined by AND. */
	private static boolean onlyEquals(ColumnRef where, List<RowData> keys) {
		if (where instanceof AndExpr) {
			AndExpr and = (AndExpr) where;
			// An OR fails, and each leaf must compare one of the columns, ignoring case. Whether
			// every column appears is checked by the caller.
			return and.getOperator() == LogicalOperator.And && onlyEquals(and.getLeft(), keys) && onlyEquals(and.getRight(), keys);
		}
		return where instanceof EqualityExpr && ((EqualityExpr) where).getOperator() == Operator.EQUAL
				&& keys.stream().anyMatch(key -> key.getName().equalsIgnoreCase(((EqualityExpr) where).getColumnName()));
	}

	/** The key of a row in an entity URL: the one key's value, or name=value pairs; text quoted. */
	private String key(QueryFilter row) throws ODataException {
		List<String> parts = new ArrayList<String>();
		for (String name : keyColumns) {
			ColumnInfo column = column(name);
			String value = row.get(name);
			// A row without a value for a key column can't be addressed, so the statement fails.
			if (value == null) {
				throw QueryException.create(393218, "The key column {0} of the table [{1}] has no value.", name, context.getName());
			}
			// Numbers, GUIDs and booleans go bare. Text is quoted with ' doubled, e.g. O'Brien
			// gives 'O''Brien'.
			String literal = type(column).matches("Edm\\.(Guid|Int\\d+|Decimal|Double|Single|S?Byte|Boolean)") ? value : "'" + value.replace("'", "''") + "'";
			// With several keys each is Name=value, joined by ',', e.g. No='A1',Line=10000 before
			// encoding. '+' becomes %20 because a URL path takes no form-encoded spaces.
			parts.add((keyColumns.size() > 1 ? column.getInternalName() + "=" : "") + StringUtils.replace(StringUtils.urlEncode(literal), "+", "%20"));
		}
		return String.join(",", parts);
	}

	/** A column's value as its OData property: its path (a.b for b of the complex a) and its type ("complex|Edm" for a.b). */
	static EdmProperty property(ColumnInfo column, String value) {
		EdmProperty property = new EdmProperty();
		property.name = column.getInternalName();
		// A column without an internal data type is sent as Edm.String.
		property.type = StringUtils.defaultIfEmpty(column.getProperty("other:internaldatatype"), "Edm.String");
		property.value = value;
		return property;
	}

	private ColumnInfo column(String name) throws ODataException {
		return new ColumnSetBuilder(columns).getColumn(name, context.getName());
	}

	private static String type(ColumnInfo column) {
		// Only the part after the last '|' is kept, e.g. Edm.Int32 of complex|Edm.Int32.
		return StringUtils.nullToEmpty(column.getProperty("other:internaldatatype")).replaceAll(".*\\|", "");
	}

	private static String encode(String segment) {
		// Quotes are doubled before encoding, and the '+' that encoding yields becomes %20.
		return StringUtils.replace(StringUtils.urlEncode(StringUtils.replace(segment, "'", "''")), "+", "%20");
	}
}
