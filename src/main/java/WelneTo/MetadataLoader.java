package WelneTo;

/**
 * Loads the model of the service: as an operation, the $metadata named by its input's settings (a document
 * read before is taken from the connection's cache); or, handed to a request, from a feed.
 */
public class MetadataLoader extends ResponseHandler implements Navigable {
	private Metadata metadata;

	public MetadataLoader() {
	}

	public MetadataLoader(DataStore dataStore) {
	}

	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager2 connection = (ConnectionManager2) context.getObject("connection");
		String key = "$metadata " + context.get("url");
		metadata = (Metadata) connection.getMetadataCache().get(key);
		if (metadata == null) {
			ODataClient client = new ODataClient(context);
			client.loadMetadata(true);
			metadata = client.getMetadata();
			connection.getMetadataCache().put(key, metadata);
		}
	}

	@Override
	public String getName() {
		return "";
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void close() {
		metadata = null;
	}

	public void complete() throws ODataException {
		throw new ODataException("rsb:call", "Reading the model from a feed is not available yet.");
	}

	@Override
	public void parse(String body) throws ODataException {
		throw new ODataException("rsb:call", "Reading the model from a feed is not available yet.");
	}

	@Override
	public void finish() throws ODataException {
		throw new ODataException("rsb:call", "Reading the model from a feed is not available yet.");
	}
}
