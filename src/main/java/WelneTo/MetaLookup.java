package WelneTo;

import java.util.Hashtable;

/** Looks up and keeps the metadata that the operations of a connection share. */
public class MetaLookup {
	/** Whether the operation's rows are taken: its output item is enabled. */
	public static boolean shouldProcess(DataStore context) {
		// The context's schema must be an ItemAdapter, else the cast throws.
		return ((ItemAdapter) context.getSchema()).isOutput();
	}

	/** What the connection keeps for its later requests. */
	public static Hashtable<String, Object> getStore(ConnectionManager connection) {
		// Entries stay for the connection's later requests: MetadataLoader keeps each $metadata
		// here under "$metadata " plus its URL.
		return connection.getMetadataCache();
	}

	public static void store(Hashtable<String, Object> store, String key, Object value) {
		store.put(key, value);
	}

	/** The table of the request's company (sys_tables); an error if it has none. */
	public static UrlBuilder getTable(DataStore context, String table, boolean useCache) throws ODataException {
		ConnectionManager connection = ConfigParser.getHttpConfig(context);
		return ConfigParser.getTableInfo(connection, null, BusinessCentralConnector.getCompanyName(context, connection), table, useCache, false);
	}

	public static ColumnSetBuilder getColumns(DataStore context, String table) throws ODataException {
		return ConfigParser.getColumnSet(context, table);
	}

	public static ColumnSetBuilder loadColumns(DataStore context, String schema, String catalog, String table) throws ODataException {
		// getColumnSet takes the catalog before the schema, the reverse of this method's order.
		return ConfigParser.getColumnSet(context, catalog, schema, table);
	}

	/** The parameters of a procedure (sys_procedureparameters). */
	public static RoutineParam[] getProcedureParams(ConnectionManager connection, String schema, String catalog, String name) throws ODataException {
		return connection.getProcedureParams(name).toArray(new RoutineParam[0]);
	}
}
