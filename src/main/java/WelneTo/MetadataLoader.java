package WelneTo;

/** Reads the model of a service from a feed. Declared here; its work comes with the metadata jobs. */
public class MetadataLoader extends ResponseHandler {
	public MetadataLoader(DataStore dataStore) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void complete() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public Metadata getMetadata() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	@Override
	public void parse(String body) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	@Override
	public void finish() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}
}
