package WelneTo;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** An operation that sends requests to the service with the settings of its connection. */
public abstract class BaseQueryConnection implements Navigable {
	protected ConnectionManager connection;
	/** The same connection, under the name the procedure lister uses. */
	protected ConnectionManager connectionManager;
	/** The settings of the request: the connection's properties, then the operation's input. */
	protected ConnectionManager settings;
	/** The request's settings under the names the column and procedure listers use. */
	protected ConnectionManager params;
	protected ConnectionManager requestOptions;
	/** Where the operation writes its rows. */
	protected DataStore output;
	protected String serviceUrl;

	/** The request's settings under the names the query operations use. */
	protected ConnectionManager connectionSettings, attributes;
	/** How a query expands a navigation of its parent into its rows. */
	protected ParamList expandParams;
	/** The DataStore the query operation reads its paging input from and writes its rows to. */
	protected DataStore rowState;
	// what the query operation builds its request from; set by the operations that use them
	protected Object entityBody, selectColumns;
	protected String feedUrl, timeZoneId, tableName;
	protected boolean expandEnabled = true, selectEnabled = true, idUrlMode;

	protected void loadSettings(DataStore context) throws ODataException {
		connection = connectionManager = (ConnectionManager) context.getObject("connection");
		// All five names refer to one new ConnectionManager, so a value set through any of them is
		// seen through all.
		settings = params = requestOptions = connectionSettings = attributes = new ConnectionManager(connection);
		// The context's connection settings are written over the connection's values.
		StringUtils.applySettings(context.getConnection(), settings, true);
		// output and rowState are the same store.
		output = rowState = context;
	}

	protected void initialize(DataStore context) throws ODataException {
		prepare(context);
	}

	/** Reads the settings and configures the request with the connector of the service. */
	protected void configure(DataStore context, BaseConnector connector) throws ODataException {
		loadSettings(context);
		// The settings must be loaded first, since the connector writes its configuration into
		// them.
		connector.configureConnection(context, settings);
	}

	/** Reads the settings and configures the request for the service. */
	protected void prepare(DataStore context) throws ODataException {
		loadSettings(context);
		// Unlike configure, this always uses the Business Central connector.
		new BusinessCentralConnector().configureConnection(context, settings);
	}

	/** Prepares the request of a table lister; the driver has no tables beside those of the service. */
	protected void addTables(DataStore context) throws ODataException {
		prepare(context);
	}

	/** Prepares the request of a procedure lister; the driver has no procedures beside those of the service. */
	protected void loadTables(DataStore context) throws ODataException {
		prepare(context);
	}

	protected void addStaticProcedures(DataStore context) throws ODataException {
		prepare(context);
	}

	/** The catalog of the request: its CatalogName input, else the connection's. */
	public static String catalogOf(ConnectionManager connection, ConnectionManager request) {
		// An empty CatalogName falls back to the connection's catalog.
		return StringUtils.defaultIfEmpty(request.get("CatalogName"), connection.getCatalogName());
	}

	/** The schema (company) of the request: its SchemaName input, else the connection's company. */
	public static String schemaOf(ConnectionManager connection, ConnectionManager request) {
		return StringUtils.defaultIfEmpty(request.get("SchemaName"), connection.getSchemaName());
	}

	protected String getCatalogName(ConnectionManager connection, ConnectionManager request) {
		return catalogOf(connection, request);
	}

	protected String getSchemaName(ConnectionManager connection, ConnectionManager request) {
		return schemaOf(connection, request);
	}

	/** The entity set of an entity type (qualified by namespace or alias), null if none. */
	public static EntitySetDef findEntitySet(Vector<SchemaDef> schemas, String type) {
		ComplexType entityType = findComplexType(schemas, type);
		for (SchemaDef schema : schemas) {
			for (EntitySetDef set : schema.procedureModel.entitySets) {
				// Entity types are compared by identity. An unknown type never matches, so the
				// result is null.
				if (entityType != null && set.entityType == entityType) {
					return set;
				}
			}
		}
		return null;
	}

	/** The entity type of a qualified name, null if none. */
	public static ComplexType findComplexType(Vector<SchemaDef> schemas, String type) {
		OperationModel model = OperationModel.of(schemas, type);
		return model == null ? null : model.entityTypes.get(OperationModel.localName(type));
	}

	/** The complex, enumeration or definition type of a qualified name, null if none. */
	public static StructType findStructType(Vector<SchemaDef> schemas, String type) {
		OperationModel model = OperationModel.of(schemas, type);
		return model == null ? null : model.structTypes.get(OperationModel.localName(type));
	}

	protected String formatTableName(String name) {
		return name;
	}

	@Override
	public String getName() {
		return "";
	}

	/** Where a column lister writes its rows, by column index. */
	protected ResultBuilder resultBuilder = new ResultBuilder(this);
	/** Column listers: list an Etag column, a ParentReference column; read Edm types strictly. */
	protected boolean includeEtag, includeParentReference, strictTypes;
	private boolean generateDefaults;

	protected void setGenerateDefaults(boolean generateDefaults) {
		this.generateDefaults = generateDefaults;
	}

	/** The name of a table or column as the driver lists it: the service's name without surrounding blanks. */
	protected String normalizeName(String name) {
		return name.trim();
	}

	/** The format of the service's responses: JSON from OData 4.0 on, else ATOM. */
	protected String resolveFormat(UrlBuilder entity, ConnectionManager settings) {
		// A missing odataversion counts as 4 and gives JSON. For example, "3.0" gives ATOM.
		return StringUtils.toDouble(settings.get("odataversion"), 4) >= 4 ? "JSON" : "ATOM";
	}

	/** The table row of a name: in the schema when one is given, else in any schema; an error when there is none. */
	public static UrlBuilder loadEntity(ConnectionManager connection, DataStore context, ConnectionManager request, String catalog, String schema, String table, boolean useCache) throws ODataException {
		// An empty schema is passed as null, so any schema is searched.
		return ConfigParser.getTableInfo(connection, catalog, StringUtils.isEmpty(schema) ? null : schema, table, useCache, false);
	}

	/** Whether the request sends the table's entity in its body; a query does not. */
	protected boolean usesEntityBody() {
		return false;
	}

	protected Object getSelectColumns() {
		return selectColumns;
	}

	/** The Filter and search pseudo-column values, none so far. */
	protected Object getFilterSpec() {
		return null;
	}

	protected Object getSearchSpec() {
		return null;
	}

	/** The most rows a query reads (MaxRows), -1 for all. */
	protected int getRowLimit() {
		// MaxRows comes from the connection, not from the request's settings.
		return connection.getInt("MaxRows", -1);
	}

	/** The table row of a name, in the statement's schema or else the request's. */
	protected UrlBuilder getTableInfo(ConnectionManager connection, DataStore context, ConnectionSettings request, String catalog, String schema, String table, boolean useCache) throws ODataException {
		// The settings field is used here, not the request argument. An empty schema falls back to
		// SchemaName, then to the connection's schema.
		return ConfigParser.getTableInfo(connection, catalog, StringUtils.isEmpty(schema) ? schemaOf(connection, settings) : schema, table, useCache, false);
	}

	protected String resolveCatalog(ConnectionManager connection, ConnectionSettings request, SortOption table) {
		// The table's own catalog comes first, then the catalog of the settings field.
		return StringUtils.defaultIfEmpty(table.getCatalog(), catalogOf(connection, settings));
	}

	protected String resolveSchema(ConnectionManager connection, ConnectionSettings request, SortOption table) {
		return StringUtils.defaultIfEmpty(table.getSchema(), schemaOf(connection, settings));
	}

	/** The OData name of a column: its property, else the column's own name. */
	protected String getColumnName(ColumnInfo column) {
		return column.getInternalName();
	}

	protected String getTypeName(int typeCode) {
		return EdmTypes.toTypeName(typeCode);
	}

	/** Whether the column holds the key of the parent of a navigation table. */
	protected static boolean isParentKeyColumn(ColumnInfo column) {
		return column.isKey() && !StringUtils.isEmpty(column.getProperty("other:parententityset"));
	}

	/** Whether the rows need no parent key: the parent is a single entity, or the table has no parent key columns. */
	protected boolean isSingleColumnSet(ColumnInfo[] columns, ConnectionManager connection, LimitOption statement, boolean parentIsSingle) {
		// When the parent is single, the columns are not inspected.
		return parentIsSingle || java.util.Arrays.stream(columns).noneMatch(BaseQueryConnection::isParentKeyColumn);
	}

	/** The URL of the one parent that the WHERE names by its key, under which the navigation is searched; "" when it names none. */
	protected String findSearchUrl(FilterExpr where, UrlBuilder table, int rowLimit) throws ODataException {
		String href = table.getProperty("other:TableHref");
		StringBuilder key = new StringBuilder();
		for (ColumnInfo column : ConfigParser.getColumns(output, table.getCatalog(), table.getSchema(), table.getName())) {
			if (isParentKeyColumn(column)) {
				// Every parent key column needs a value in the WHERE. If any one is missing, there
				// is no single parent to search under.
				String value = where == null ? null : ConfigParser.findColumnValue(where, column.getName());
				if (StringUtils.isEmpty(value)) {
					return "";
				}
				// Keys are joined with commas in column order, such as "5,10000".
				key.append(key.length() > 0 ? "," : "").append(value);
			}
		}
		int slash = href.lastIndexOf('/');
		// The last segment of the href is replaced by the keyed parent. For example,
		// "salesOrders/salesOrderLines" with key 5 gives "salesOrders(5)". The result is "" when
		// there are no key columns or the href has no slash.
		return key.length() == 0 || slash < 0 ? "" : href.substring(0, slash) + "(" + key + ")";
	}

	/** The service pages by its own next links; the request needs no setting for that. */
	protected void handleKeepPagingSettings(ConnectionSettings request) {
	}

	/** The flagged values of a table are read from its columns (collectFlaggedValues); the table adds none. */
	protected void collectFlaggedValuesSettings(ConnectionSettings request, UrlBuilder table) {
	}

	/** Where each column's value stands in a row of the service: the column's OData path (its parent's for a parent column of a navigation), by column name. */
	protected Hashtable<String, String> collectReflectValues(ColumnInfo[] columns, boolean isNavigation, boolean hasExpand) {
		Hashtable<String, String> mappings = new Hashtable<String, String>();
		for (ColumnInfo column : columns) {
			// The "parent." prefix applies only to navigation tables.
			boolean parent = isNavigation && !StringUtils.isEmpty(column.getProperty("other:parententityset"));
			mappings.put(column.getName(), (parent ? "parent." : "") + getColumnName(column));
		}
		return mappings;
	}

	/**
	 * Writes a row of the service as a row of the table: each column from its OData path (a property of a complex
	 * value read from its JSON), a value that the WHERE gave for a column the service does not return; the row's
	 * ETag as etag (what UPDATE and DELETE send back); and the count of the rows, when the service counted them.
	 */
	protected void applyPageSettings(ConnectionSettings row, boolean first, Hashtable<String, String> columnMappings, String pushNavigation,
			int pageCount, boolean clientSide, Hashtable<String, String> reflectValues, List<String> dateTimeColumns) throws ODataException {
		for (Map.Entry<String, String> column : columnMappings.entrySet()) {
			String path = column.getValue();
			String value = row.getValue(path);
			// A dotted path missing from the row is read by parsing the first segment's value as
			// JSON and walking the rest. For example, "address.city" with address {"city":"Oslo"}
			// gives "Oslo".
			if (value == null && path.contains(".")) {
				String parent = row.getValue(path.substring(0, path.indexOf('.')));
				JsonElement json = parent == null ? null : JsonParser.parseString(parent);
				for (String part : path.substring(path.indexOf('.') + 1).split("\\.")) {
					json = json != null && json.isJsonObject() ? json.getAsJsonObject().get(part) : null;
				}
				// A primitive gives its text, an object or array gives its JSON, and a JSON null
				// or missing part gives null.
				value = json == null || json.isJsonNull() ? null : json.isJsonPrimitive() ? json.getAsString() : json.toString();
			}
			// When the row has no value, the value the WHERE gave for the column is used, if any.
			value = value == null ? reflectValues.get(column.getKey()) : value;
			// A column still without a value is left unset.
			if (value != null) {
				output.setProperty(column.getKey(), value);
			}
		}
		// A mapped column named etag or count keeps its own value.
		if (row.getValue("@odata.etag") != null && !columnMappings.containsKey("etag")) {
			output.setProperty("etag", row.getValue("@odata.etag"));
		}
		if (row.getValue("count") != null && !columnMappings.containsKey("count")) {
			output.setProperty("count", row.getValue("count"));
		}
		// The store is flushed once per row, after all its values are set.
		output.flush();
	}

	/** The next page of a row: its next link. */
	protected String buildPageUrl(ConnectionSettings row, ConnectionSettings request) throws ODataException {
		return row.getValue("meta:nextpage");
	}
}
