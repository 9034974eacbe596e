package WelneTo;

import java.util.Hashtable;

/**
 * Converts a SQL request into the call of a table's script: the script method and its input, then runs it
 * on the query layers.
 */
public class ODataConverter {
	private final ODataQueryLayer service;

	/** The options are those of the statement; no conversion reads them yet. */
	public ODataConverter(ODataQueryLayer service, ProviderConfig options) {
		this.service = service;
	}

	public RequestContext convert(RequestContext request) throws ODataException {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		StatementType type = request.getQuery().getStatementType();
		properties.put("method", type == StatementType.INSERT ? "POST" : type == StatementType.UPDATE ? "MERGE" : type == StatementType.DELETE || type == StatementType.ALTER || type == StatementType.CREATE ? type.name() : "GET");
		ItemData input = new ItemData();
		request.getQuery().getStatement().getCriteria().forEach(input::put);
		properties.put("input", input);
		request.setProperties(properties);
		return request;
	}

	public ResultRow execute(RequestContext request, Object parameters, int maxRows) throws ODataException {
		ResultRow result = service.execute(request);
		result.limit(maxRows);
		return result;
	}
}
