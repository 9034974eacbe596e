package WelneTo;

/** Reads settings of the connection and of its tables. */
public class ConfigParser {
	public static void requireProperty(ConnectionProperties props, String name) throws ODataException {
		if (StringUtils.isEmpty(props.get(name))) {
			throw QueryException.create(327683, "The {0} connection property is required.", name);
		}
	}

	/** The settings of the HTTP requests: those of the connection. */
	public static ConnectionManager2 getHttpConfig(DataStore context) {
		return (ConnectionManager2) context.getObject("connection");
	}

	public static UrlBuilder getTableInfo(ConnectionProperties props, String catalog, String schema, String table,
			boolean useCache, boolean refresh) throws ODataException {
		UrlBuilder[] tables = ((ConnectionManager2) props).getTables(catalog, schema, table);
		if (tables.length == 0) {
			throw QueryException.create(393218, "The table [{0}] does not exist.", table);
		}
		return tables[0];
	}

	public static Object getServiceInfo(DataStore context) throws ODataException {
		throw QueryException.create(327683, "The service document is not available yet.");
	}

	public static Object getValue(Object holder, String name) throws ODataException {
		return holder instanceof ConnectionSettings ? ((ConnectionSettings) holder).getValue(name) : null;
	}
}
