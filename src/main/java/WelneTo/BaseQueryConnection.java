package WelneTo;

import java.util.Vector;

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

	/** The entity set of an entity type (qualified by namespace or alias), null if none. */
	public static EntitySetDef findEntitySet(Vector<SchemaDef> schemas, String type) {
		ComplexType entityType = findComplexType(schemas, type);
		for (SchemaDef schema : schemas) {
			for (EntitySetDef set : schema.procedureModel.entitySets) {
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
	protected String resolveFormat(UrlBuilder entity, ConnectionManager2 settings) {
		return StringUtils.toDouble(settings.get("odataversion"), 4) >= 4 ? "JSON" : "ATOM";
	}

	/** The table row of a name: in the schema when one is given, else in any schema; an error when there is none. */
	public static UrlBuilder loadEntity(ConnectionManager2 connection, DataStore context, ConnectionManager2 request, String catalog, String schema, String table, boolean useCache) throws ODataException {
		return ConfigParser.getTableInfo(connection, catalog, StringUtils.isEmpty(schema) ? null : schema, table, useCache, false);
	}
}
