package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The properties of one connection, read from a connection string of the form Name=value;Name2=value2.
 * A value may be quoted with " or ' to hold a ';'. A copy holds the settings of one request and shares
 * the metadata cache of the connection it was copied from.
 */
public class ConnectionManager extends ItemAdapter implements ConnectionProperties {
	/** The open connection, set when it is opened; a copy reaches it through its origin. */
	ConnectionContext context;
	/**
	 * The connection is its own origin. Each copy takes its source's origin, so copies of copies
	 * still reach the first connection and its cache.
	 */
	private ConnectionManager origin = this;
	private final Hashtable<String, Object> cache = new Hashtable<String, Object>();

	/**
	 * Copies the properties but not the cache or the context. A copy reads both through origin.
	 */
	public ConnectionManager(ConnectionManager from) {
		super(new ItemData());
		origin = from.origin;
		for (String name : from.getNames()) {
			set(name, from.get(name));
		}
	}

	public ConnectionManager(String connectionString) {
		super(new ItemData());
		int i = 0;
		String s = connectionString == null ? "" : connectionString;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			// Text after the last name=value pair that has no '=' is ignored.
			if (eq < 0) {
				break;
			}
			String name = s.substring(i, eq).trim();
			int start = eq + 1;
			// Only spaces are skipped before a value; a quote after them starts a quoted value.
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
			int end;
			String value;
			if (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'')) {
				// The value ends at the next quote of the same kind, or at the end of the string
				// when it is not closed. For example, A="x;y";B=1 gives A = x;y and B = 1.
				int close = s.indexOf(s.charAt(start), start + 1);
				close = close < 0 ? s.length() : close;
				value = s.substring(start + 1, close);
				// Anything between the closing quote and the next ';' is dropped. A quoted value
				// is not trimmed.
				end = s.indexOf(';', close);
			} else {
				end = s.indexOf(';', start);
				value = s.substring(start, end < 0 ? s.length() : end).trim();
			}
			// A pair with an empty name, as in =value, is skipped. A repeated name keeps the last
			// value.
			if (!name.isEmpty()) {
				set(name, value);
			}
			i = end < 0 ? s.length() : end + 1;
		}
	}

	@Override
	public String get(String name) {
		return getValue(name);
	}

	public void set(String name, String value) {
		getData().put(name, value);
	}

	public List<String> getNames() {
		return new ArrayList<String>(getData().getNames());
	}

	public String getString(String name) {
		return get(name);
	}

	public void setString(String name, String value) {
		set(name, value);
	}

	public String getProperty(String name) {
		return get(name);
	}

	public void setProperty(String name, String value) {
		set(name, value);
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return getBoolean(name, defaultValue);
	}

	public boolean isEnabled(ProviderOption option, boolean defaultValue) {
		// Without an open context (a connection not yet opened), the default is used.
		Object value = origin.context == null ? null : origin.context.getConfig().get(option);
		return value == null ? defaultValue : StringUtils.toBoolean(String.valueOf(value), defaultValue);
	}

	public Logger getLogger() {
		return origin.context == null ? null : (Logger) origin.context.getObjects().get("logger");
	}

	public boolean getOption(ExpandOption option, boolean defaultValue) {
		return getBoolean(option.name(), defaultValue);
	}

	/** The pipeline that runs a statement on this connection, as the shell builds it. */
	public QueryExecutor getExecutor() throws ODataException {
		return DriverRegistry.buildPipeline(origin.context, Boolean.TRUE.equals(origin.context.getConfig().get(ProviderOption.SupportsMultipleSchemas)) ? LoaderType.SCHEMA : LoaderType.TABLE);
	}

	/** Records that the operations (insert,update,delete) of the connection's procedure tables run through the handler. */
	public void registerOperations(String operations, String handler) {
		// The list is split on commas without trimming, so "insert, update" registers " update"
		// with its space.
		for (String operation : operations.split(",")) {
			set("operation:" + operation, handler);
		}
	}

	public String getSchemaName() {
		return get("Company");
	}

	/** The tables and views of the catalog (sys_tables), read once and kept until the cache is cleared. */
	public UrlBuilder[] getTables(String catalog, String schema, String table) throws ODataException {
		List<UrlBuilder> tables = new ArrayList<UrlBuilder>();
		for (ItemAdapter row : cached("sys_tables.rsd", null).getRows()) {
			UrlBuilder entity = new UrlBuilder(row);
			// A null schema or table matches every table. Names match ignoring case.
			if ((schema == null || schema.equalsIgnoreCase(entity.getSchemaName())) && (table == null || table.equalsIgnoreCase(entity.getName()))) {
				tables.add(entity);
			}
		}
		return tables.toArray(new UrlBuilder[0]);
	}

	/** The tables of the entity sets: those of getTables but the views of navigation properties (other:TableKind navigation_*). */
	public UrlBuilder[] getEntities(String catalog, String schema, String table) throws ODataException {
		List<UrlBuilder> entities = new ArrayList<UrlBuilder>();
		for (UrlBuilder entity : getTables(catalog, schema, table)) {
			if (!StringUtils.startsWith(entity.get("other:TableKind"), "navigation", true)) {
				entities.add(entity);
			}
		}
		return entities.toArray(new UrlBuilder[0]);
	}

	/** The procedures of the catalog (sys_procedures). */
	public List<Routine> getProcedures(String catalog, String schema, String name) throws ODataException {
		List<Routine> routines = new ArrayList<Routine>();
		for (ItemAdapter row : cached("sys_sps.rsd", null).getRows()) {
			if (name == null || name.equalsIgnoreCase(row.getValue("ProcedureName"))) {
				routines.add(new Routine(row));
			}
		}
		return routines;
	}

	public List<Routine> getRoutines(String catalog, String schema, String name) throws ODataException {
		return getProcedures(catalog, schema, name);
	}

	/** The parameters of a procedure (sys_procedureparameters). */
	public List<RoutineParam> getProcedureParams(String name) throws ODataException {
		List<RoutineParam> params = new ArrayList<RoutineParam>();
		for (ItemAdapter row : cached("sys_spparams.rsd", null).getRows()) {
			// name must not be null here.
			if (name.equalsIgnoreCase(row.getValue("ProcedureName"))) {
				params.add(new RoutineParam(row));
			}
		}
		return params;
	}

	/** The columns of a table (sys_tablecolumns). */
	public ResultRow getColumns(String table) throws ODataException {
		return cached("sys_tablecolumns.rsd", table);
	}

	/** The columns of a table of a schema (any schema when null), as sys_tablecolumns lists them. */
	public ColumnInfo[] getColumns(String catalog, String schema, String table) throws ODataException {
		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
		for (ItemAdapter row : getColumns(table).getRows()) {
			// table must not be null, since it is both the cache key and the match.
			if ((schema == null || schema.equalsIgnoreCase(row.getValue("BaseSchemaName"))) && table.equalsIgnoreCase(row.getValue("TableName"))) {
				// The id is the column's position among the matching columns, counting from 0.
				columns.add(new ColumnInfo(row, columns.size()));
			}
		}
		return columns.toArray(new ColumnInfo[0]);
	}

	/** The $metadata documents read so far, by URL. */
	public Hashtable<String, Object> getMetadataCache() {
		return origin.cache;
	}

	public void clearMetadataCache() {
		origin.cache.clear();
	}

	private ResultRow cached(String resource, String table) throws ODataException {
		// The table part of the key is lowercased, so names that differ only in case share one
		// entry, e.g. "sys_tablecolumns.rsd:customers".
		String key = resource + (table == null ? "" : ":" + table.toLowerCase());
		ResultRow rows = (ResultRow) origin.cache.get(key);
		// A failed request throws before put, so nothing is cached and the next call tries again.
		if (rows == null) {
			ItemData input = new ItemData();
			if (table != null) {
				input.put("TableName", table);
			}
			RequestContext request = new RequestContext(null, 1);
			request.setProperties(new Hashtable<String, Object>());
			request.getProperties().put("resource", resource);
			request.getProperties().put("method", "GET");
			request.getProperties().put("input", input);
			rows = new ODataQueryLayer(origin.context, null).execute(request);
			// The rows are kept on the origin, so every copy of the connection sees them until
			// clearMetadataCache.
			origin.cache.put(key, rows);
		}
		return rows;
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return StringUtils.toBoolean(get(name), defaultValue);
	}

	/** A provider option, unless the connection string sets it by its name. */
	public boolean getBoolean(ProviderOption option, boolean defaultValue) {
		// A connection property with the option's name overrides the provider option. The provider
		// value, or else the default, is used only when the property is unset or not a boolean.
		return getBoolean(option.name(), isEnabled(option, defaultValue));
	}

	/** Writes a line to the connection's log file, when it has one. */
	public void log(int level, LogCategory category, String message) throws ODataException {
		if (getLogger() != null) {
			getLogger().log(level, category, message);
		}
	}

	/** How the connection reads values given as text: in the default locale, numbers with no prefix or suffix. */
	public ConverterOptions getNumberOptions() {
		return new ConverterOptions(java.util.Locale.getDefault());
	}

	public ConverterOptions getDateOptions() {
		return getNumberOptions();
	}

	public ConverterOptions getTimeOptions() {
		return getNumberOptions();
	}

	public FormatOptions getFormatOptions() {
		return new FormatOptions();
	}

	/** Whether the connection's data source can do a thing: the connection property of the flag's name. */
	public boolean getFlag(FeatureFlag flag, boolean defaultValue) {
		return getBoolean(flag.name(), defaultValue);
	}

	/** The keys of the rows that the connection's INSERTs added. */
	public MetadataSource getMetadataSource() {
		// A single MetadataSource per open connection, created on first use and shared by its
		// copies.
		return (MetadataSource) origin.context.getObjects().computeIfAbsent("metadatasource", name -> new MetadataSource());
	}

	public int getInt(String name, int defaultValue) {
		return StringUtils.toInt(get(name), defaultValue);
	}

	/** The catalog that holds the companies (schemas) of the connection. */
	public String getCatalogName() {
		return StringUtils.defaultIfEmpty(get("Catalog"), "D365BusinessCentral");
	}

	public String getCatalog() {
		return getCatalogName();
	}

	/** The tables of the catalog that the feed at the URL serves (their other:TableHref is the URL). */
	public UrlBuilder[] getEntitiesFromUrl(String catalog, String schema, String url) throws ODataException {
		List<UrlBuilder> tables = new ArrayList<UrlBuilder>();
		for (UrlBuilder table : getTables(catalog, schema, null)) {
			// The stored href is normalized before the comparison, which ignores case.
			if (url.equalsIgnoreCase(EntityBodyBuilder.normalizeUrl(StringUtils.nullToEmpty(table.get("other:TableHref"))))) {
				tables.add(table);
			}
		}
		return tables.toArray(new UrlBuilder[0]);
	}

	/** The types of the source, for expressions evaluated on its rows (ExpressionFunction). */
	public TypeRegistry getTypeRegistry() {
		return new TypeRegistry();
	}
}
