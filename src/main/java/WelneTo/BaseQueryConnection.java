package WelneTo;

/** An operation that sends requests to the service with the settings of its connection. */
public abstract class BaseQueryConnection implements Navigable {
	protected ConnectionManager2 connection;
	/** The same connection, under the name the procedure lister uses. */
	protected ConnectionManager2 connectionManager;
	/** The settings of the request: the connection's properties, then the operation's input. */
	protected ConnectionManager2 settings;
	/** The request's settings under the names the column and procedure listers use. */
	protected ConnectionManager2 params;
	protected ConnectionManager2 requestOptions;
	/** Where the operation writes its rows. */
	protected DataStore output;
	protected String serviceUrl;

	protected void loadSettings(DataStore context) throws ODataException {
		connection = connectionManager = (ConnectionManager2) context.getObject("connection");
		settings = params = requestOptions = new ConnectionManager2(connection);
		StringUtils.applySettings(context.getConnection(), settings, true);
		output = context;
	}

	/** Reads the settings and configures the request for the service. */
	protected void prepare(DataStore context) throws ODataException {
		loadSettings(context);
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
	public static String catalogOf(ConnectionManager2 connection, ConnectionManager2 request) {
		return StringUtils.defaultIfEmpty(request.get("CatalogName"), connection.getCatalogName());
	}

	/** The schema (company) of the request: its SchemaName input, else the connection's company. */
	public static String schemaOf(ConnectionManager2 connection, ConnectionManager2 request) {
		return StringUtils.defaultIfEmpty(request.get("SchemaName"), connection.getSchemaName());
	}

	protected String getCatalogName(ConnectionManager2 connection, ConnectionManager2 request) {
		return catalogOf(connection, request);
	}

	protected String getSchemaName(ConnectionManager2 connection, ConnectionManager2 request) {
		return schemaOf(connection, request);
	}

	protected String formatTableName(String name) {
		return name;
	}

	@Override
	public String getName() {
		return "";
	}
}
