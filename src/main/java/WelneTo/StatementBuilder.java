package WelneTo;

/** A statement to run on a connection: the connection and the request that holds its SQL. */
public class StatementBuilder {
	private final ConnectionManager connection;
	private final RequestContext request;

	/**
	 * Both values are kept as given; neither is checked for null.
	 */
	public StatementBuilder(ConnectionManager connection, RequestContext request) {
		this.connection = connection;
		this.request = request;
	}

	public RequestContext getRequest() {
		return request;
	}
}
