package WelneTo;

/** Reads a $metadata (EDMX) document. Declared here; its work comes with the metadata jobs. */
public class EdmxParser extends ResponseHandler {
	public EdmxParser(DataStore dataStore) {
	}

	public void setODataVersion(String version) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setFormat(String format) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setLoadComplete(boolean loadComplete) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void loadFile(String file) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public Metadata getMetadata() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void release() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void close() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void reset() throws ODataException {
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
