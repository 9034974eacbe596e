package WelneTo;

/** An operation that sends requests to the service with the settings of its connection. */
public abstract class BaseQueryConnection implements Navigable {
	protected ConnectionManager2 connection;
	/** The settings of the request: the connection's properties, then the operation's input. */
	protected ConnectionSettings settings;

	protected void loadSettings(DataStore context) throws ODataException {
		settings = context.createEmptyItem();
		for (String name : connection.getNames()) {
			settings.setValue(name, connection.get(name));
		}
		StringUtils.applySettings(context.getConnection(), settings, true);
	}

	@Override
	public String getName() {
		return "";
	}
}
