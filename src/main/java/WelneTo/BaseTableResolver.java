package WelneTo;

/** A lister of the service's tables: the settings of its request and the model of the service. */
public abstract class BaseTableResolver implements Navigable {
	protected boolean processed;
	/** The settings of the request: the connection's properties, then the operation's input. */
	protected ConnectionManager connectionProperties;
	/** The connection, which also holds what the listers keep for later requests. */
	protected ConnectionManager settings;
	protected ConnectionManager lookup;
	protected String odataVersion;

	protected void initialize(DataStore context) throws ODataException {
		// settings and lookup are the same connection object, so what the listers keep through
		// either one is kept on the connection for later requests.
		settings = lookup = (ConnectionManager) context.getObject("connection");
		// A copy, so the operation's settings applied next do not change the connection itself;
		// the copy still shares the connection's metadata cache.
		connectionProperties = new ConnectionManager(settings);
		StringUtils.applySettings(context.getConnection(), connectionProperties, true);
	}

	/** The model of the service, from its $metadata. */
	protected Metadata getMetadata(DataStore context, ConnectionSettings properties) throws ODataException {
		MetadataLoader loader = new MetadataLoader();
		context.invokeWithFeed(loader, properties);
		return loader.getMetadata();
	}
}
