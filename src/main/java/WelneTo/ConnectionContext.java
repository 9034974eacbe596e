package WelneTo;

import java.util.Hashtable;

/**
 * One open connection: its properties, the provider options and the objects that its operations share.
 */
public class ConnectionContext {
	private final ConnectionManager connection;
	private final ProviderConfig config;
	private final Hashtable<String, Object> objects = new Hashtable<String, Object>();

	public ConnectionContext(ConnectionManager connection, ProviderConfig config) {
		this.connection = connection;
		this.config = config;
		// This back-link lets copies of the connection reach the provider options and the logger
		// through their origin.
		connection.context = this;
		objects.put("connection", connection);
		if (!StringUtils.isEmpty(connection.get("Logfile"))) {
			// the log file at the level of Verbosity (all lines when it is not set)
			LogSource log = LogSource.open(connection.get("Logfile"), StringUtils.toInt(connection.get("Verbosity"), 5));
			objects.put("logger", new DelegatingLogger(log, ""));
		}
	}

	public ConnectionManager getConnection() {
		return connection;
	}

	public ProviderConfig getConfig() {
		return config;
	}

	public Hashtable<String, Object> getObjects() {
		return objects;
	}
}
