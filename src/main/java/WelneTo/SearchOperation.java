package WelneTo;

/**
 * Runs a job of ODataClient with the settings of its input: by operation, insert (customUrl or url and entityset),
 * update or delete (the entity's id URL, etag, the propertyname/propertyvalue/propertytype lists), batch (postdata,
 * batchid), function (an action or function at url, with httpmethod and postdata); else a query (url, urltype search, id or entityhref, entityset and the query options). Pushes the rows
 * that the client writes: one per entity read or written.
 */
public class SearchOperation implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ODataClient client = new ODataClient(context);
		client.setODataVersion(context.get("odataversion"));
		client.setFormat(StringUtils.defaultIfEmpty(context.get("format"), "JSON"));
		switch (StringUtils.defaultIfEmpty(context.get("operation"), "search")) {
		case "insert" -> client.insert(context.get("httpmethod"));
		case "update" -> client.update(context.get("httpmethod"));
		case "delete" -> client.delete(context.get("httpmethod"));
		case "batch" -> client.executeBatch();
		case "function" -> client.callFunction(context.get("url"));
		default -> client.query(context.get("url"), context.get("urltype"), context.get("httpmethod"));
		}
	}

	@Override
	public String getName() {
		return "";
	}
}
