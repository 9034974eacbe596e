package WelneTo;

/**
 * Queries the service with ODataClient: reads url, urltype (search, id, entityhref), entityset and the
 * query options from its input and pushes one row per entity.
 */
public class SearchOperation implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ODataClient client = new ODataClient(context);
		client.setODataVersion(context.get("odataversion"));
		client.setFormat(StringUtils.defaultIfEmpty(context.get("format"), "JSON"));
		client.query(context.get("url"), context.get("urltype"), context.get("httpmethod"));
	}

	@Override
	public String getName() {
		return "";
	}
}
