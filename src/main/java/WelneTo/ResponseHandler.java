/*
 * Subclasses take the response body through parse and end with finish, reading the URL, the
 * response and the header flag that the setters store.
 */
package WelneTo;

/** Reads the body of a successful response. */
public abstract class ResponseHandler {
	protected boolean includeHeaders;
	protected HttpResponse response;
	protected String url;

	public void setIncludeHeaders(boolean includeHeaders) {
		this.includeHeaders = includeHeaders;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public abstract void parse(String body) throws ODataException;

	public abstract void finish() throws ODataException;
}
