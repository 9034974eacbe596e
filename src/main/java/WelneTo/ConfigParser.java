package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Reads settings of the connection and of its tables. */
public class ConfigParser {
	public static void requireProperty(ConnectionProperties props, String name) throws ODataException {
		if (StringUtils.isEmpty(props.get(name))) {
			// An empty value fails the same way as a missing one.
			throw QueryException.create(327683, "The {0} connection property is required.", name);
		}
	}

	/** The settings of the HTTP requests: those of the connection. */
	public static ConnectionManager getHttpConfig(DataStore context) {
		return (ConnectionManager) context.getObject("connection");
	}

	public static UrlBuilder getTableInfo(ConnectionProperties props, String catalog, String schema, String table,
			boolean useCache, boolean refresh) throws ODataException {
		// Tables match by schema and name, ignoring case.
		UrlBuilder[] tables = ((ConnectionManager) props).getTables(catalog, schema, table);
		if (tables.length == 0) {
			throw QueryException.create(393218, "The table [{0}] does not exist.", table);
		}
		// When several tables match, the first one listed is used.
		return tables[0];
	}

	/** The service document (the service root), read once and kept until the session is reset. */
	public static Object getServiceInfo(DataStore context) throws ODataException {
		// The cache belongs to the connection, so every request copy reads the same service
		// document.
		Hashtable<String, Object> cache = getHttpConfig(context).getMetadataCache();
		if (!cache.containsKey("service document")) {
			HttpRequest request = new HttpRequest(context.getConnection(), getHttpConfig(context));
			request.setUrl(context.get("url"));
			HttpResponse response = new HttpResponse(request);
			response.send("GET");
			JsonObject json = JsonParser.parseString(response.getBody()).getAsJsonObject();
			ItemData document = new ItemData();
			// Only @odata.context is kept from the service document.
			if (json.has("@odata.context")) {
				document.put("@odata.context", json.get("@odata.context").getAsString());
			}
			cache.put("service document", new ItemAdapter(document));
		}
		return cache.get("service document");
	}

	public static Object getValue(Object holder, String name) throws ODataException {
		return holder instanceof ConnectionSettings ? ((ConnectionSettings) holder).getValue(name) : holder instanceof java.util.Map ? ((java.util.Map<?, ?>) holder).get(name) : null;
	}

	/** What the connection keeps for its operations (MetaLookup.getStore), e.g. the table mappings. */
	public static Hashtable<String, Object> getConfig(DataStore context) {
		return MetaLookup.getStore(getHttpConfig(context));
	}

	/** The columns of a table of a schema, as sys_tablecolumns lists them. */
	public static ColumnInfo[] getColumns(DataStore context, String catalog, String schema, String table) throws ODataException {
		return getHttpConfig(context).getColumns(catalog, schema, table);
	}

	public static ColumnSetBuilder getColumnSet(DataStore context, String catalog, String schema, String table) throws ODataException {
		return new ColumnSetBuilder(getColumns(context, catalog, schema, table));
	}

	/** The columns of a table of the request's company (any company when it has none). */
	public static ColumnSetBuilder getColumnSet(DataStore context, String table) throws ODataException {
		// An empty company name becomes null, and null matches any schema.
		return getColumnSet(context, null, StringUtils.defaultIfEmpty(BusinessCentralConnector.getCompanyName(context, null), null), table);
	}

	/** The name of a statement type in URL template keys: insert, update, delete. */
	public static String nameOf(StatementType type) {
		return type.name().toLowerCase();
	}

	/** The template with each {name} (any case) replaced by its clause's value, encoded for a URL path. */
	public static String format(ArrayList<FilterClause> clauses, String template) {
		for (FilterClause clause : clauses) {
			// A space is written as %20 rather than +, because a URL path reads + as itself. For
			// example, "Main Street" becomes "Main%20Street".
			String value = StringUtils.replace(StringUtils.urlEncode(clause.value), "+", "%20");
			// The name is quoted so regex characters in it match literally. quoteReplacement keeps
			// a $ or \ in the value from being read as a group reference.
			template = template.replaceAll("(?i)\\{" + java.util.regex.Pattern.quote(clause.name) + "\\}", java.util.regex.Matcher.quoteReplacement(value));
		}
		return template;
	}

	/** The value that a condition gives a column by column = value, among the conditions joined by AND; null if none. */
	public static String findColumnValue(ColumnRef where, String column) {
		// Only AND is searched. Under OR neither side has to hold, so no value can be drawn from
		// it.
		if (where instanceof AndExpr && ((AndExpr) where).getOperator() == LogicalOperator.And) {
			String value = findColumnValue(((AndExpr) where).getLeft(), column);
			return value != null ? value : findColumnValue(((AndExpr) where).getRight(), column);
		}
		// Only column = value counts, with the column name matched ignoring case. Other operators
		// give null.
		if (where instanceof EqualityExpr && ((EqualityExpr) where).getOperator() == Operator.EQUAL && column.equalsIgnoreCase(((EqualityExpr) where).getColumnName())) {
			ValueWrapper value = ((EqualityExpr) where).getRight().getValue();
			// A missing value gives null, the same as no match.
			return value == null ? null : value.asString(null);
		}
		return null;
	}

	/** The count that the service gives with the first page stays in its row; the engine keeps nothing more of it. */
	public static void applyQueryMetadata(ConnectionSettings row, String table) {
	}
}
