package WelneTo;

/** Reads the whole response of a request as text or bytes. */
public class HttpClient {
	private HttpResponse last;

	public String readContent(HttpResponse response) throws ODataException {
		return readString(response, "POST", "utf-8");
	}

	public byte[] readBytes(HttpResponse response, String method) throws ODataException {
		last = response;
		response.send(method);
		return response.bytes;
	}

	public String readString(HttpResponse response, String method, String charset) throws ODataException {
		readBytes(response, method);
		return response.getBody();
	}

	/** The body received by the last request, also when it failed. */
	public String readReceived(String charset) {
		return last == null ? "" : last.getBody();
	}
}
