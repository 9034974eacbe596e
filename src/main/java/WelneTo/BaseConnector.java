package WelneTo;

/** Configures the requests of a connection to one kind of OData service. */
public abstract class BaseConnector {
	/** The client id of the application that signs in to the service. */
	public abstract String getPrimaryKey();

	/**
	 * This is the secret that goes with the client id of getPrimaryKey when signing in.
	 */
	public abstract String getClientSecret();

	/** Writes the url, authentication and other settings of a request to the service. */
	public abstract void configureConnection(DataStore context, ConnectionSettings connectionSettings) throws ODataException;

	/**
	 * This is the OData version of the service the store connects to.
	 */
	public abstract String getODataVersion(DataStore dataStore) throws ODataException;
}
