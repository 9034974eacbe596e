package WelneTo;

/**
 * A SQL statement of the engine, run against a query layer of the pipeline.
 */
public abstract class Statement {
	/** The layer that the statement's requests run against. */
	protected ODataQueryLayer service;
	protected ProviderConfig options;
	/** The SQL of the statement, parsed. */
	protected Settings request;
	protected Object parameters;
	/** The request as the converter prepared it. */
	protected RequestContext parsed;
	protected int maxRows = -1;
	/** The index of the request among those of the statement. */
	protected int requestIndex = 1;

	public abstract ResultRow run() throws Exception;

	public ProviderConfig getOptions() {
		return options;
	}

	public int getRequestPath() {
		return requestIndex;
	}

	public int getMaxRows() {
		return maxRows;
	}
}
