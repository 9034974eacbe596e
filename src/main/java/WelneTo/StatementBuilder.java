package WelneTo;

/** A statement to run on a connection: the connection and the request that holds its SQL. */
public class StatementBuilder {
	private final ConnectionManager2 connection;
	private final RequestContext request;

	public StatementBuilder(ConnectionManager2 connection, RequestContext request) {
		this.connection = connection;
		this.request = request;
	}

	public RequestContext getRequest() {
		return request;
	}
}
