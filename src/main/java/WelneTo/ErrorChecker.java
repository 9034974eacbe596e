package WelneTo;

/**
 * Joins a response to the handler that reads it: checks the required header, then hands the body to the
 * handler. Holds the error found, if any.
 */
public class ErrorChecker {
	public ODataException error;
	private final ResponseHandler handler;
	private final String requireHeader;
	private String charset = "utf-8";

	public ErrorChecker(ResponseHandler handler, HttpResponse response, String requireHeader) {
		this.handler = handler;
		this.requireHeader = requireHeader;
		// The response holds on to this checker. A later checker on the same response replaces it.
		response.checker = this;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	void check(HttpResponse response) throws ODataException {
		// Header names are looked up in lower case, so the headers map must use lower-case keys.
		if (!StringUtils.isEmpty(requireHeader) && !response.getHeaders().containsKey(requireHeader.toLowerCase())) {
			// The body is then never parsed. The error is left in the error field, not thrown.
			error = ErrorFactory.create("The response has no " + requireHeader + " header.");
			return;
		}
		// The charset set last is used, utf-8 by default. An unknown name makes Charset.forName
		// throw.
		handler.parse(new String(response.bytes, java.nio.charset.Charset.forName(charset)));
		handler.finish();
	}
}
