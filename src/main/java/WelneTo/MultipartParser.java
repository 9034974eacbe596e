package WelneTo;

/** Splits a multipart/mixed body into its parts. Declared here; its work comes with the batch job. */
public class MultipartParser {
	public void setHeaders(String headers) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setBody(String body) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setConfig(String config) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void parse() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public int getPartCount() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public String getPartContentType(int part) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public String getPartBody(int part) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public String getPartHeaders(int part) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}
}
