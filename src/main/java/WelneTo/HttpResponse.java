/*
 * Sends the wrapped HttpRequest through one shared java.net.http client and keeps what comes back.
 * send must run before the getters mean anything: it fills the status, the lower-cased headers and
 * the raw body bytes first, and only then checks the status, so a failed response's body stays
 * readable.
 */
package WelneTo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpHeaders;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sends an HttpRequest and holds the response: status, headers (names in lower case) and body. A
 * response of an error status is thrown as an ODataException whose message holds the status and the
 * service's error message. A successful body goes to the request's ErrorChecker, if one is attached.
 */
public class HttpResponse {
	private static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newBuilder()
			.followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build();
	private final HttpRequest request;
	private final Hashtable<String, String> headers = new Hashtable<String, String>();
	/**
	 * An empty value sends the request with no body.
	 */
	private String postData = "";
	private int responseCode;
	ErrorChecker checker;
	/**
	 * Starts empty so that getBody gives an empty string before send runs or after it fails to
	 * connect.
	 */
	byte[] bytes = new byte[0];

	public HttpResponse(HttpRequest request) {
		this.request = request;
	}

	public void setPostData(String postData) {
		// Null is stored as "" so that the isEmpty test in send never meets null.
		this.postData = postData == null ? "" : postData;
	}

	public void send(String method) throws ODataException {
		java.net.http.HttpRequest.Builder builder;
		try {
			builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()));
		} catch (IllegalArgumentException e) {
			throw ErrorFactory.create("The url [" + request.getUrl() + "] is not valid: " + e.getMessage());
		}
		// A time-out of 0 or less sets none; with no config getTimeout gives 60 seconds.
		if (request.getTimeout() > 0) {
			builder.timeout(Duration.ofSeconds(request.getTimeout()));
		}
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.header(header.getKey(), header.getValue());
		}
		builder.method(method, postData.isEmpty() ? java.net.http.HttpRequest.BodyPublishers.noBody()
				: java.net.http.HttpRequest.BodyPublishers.ofString(postData, StandardCharsets.UTF_8));
		java.net.http.HttpResponse<byte[]> response;
		try {
			response = CLIENT.send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException | InterruptedException e) {
			// No status was received here, so the code is "0".
			throw new ODataException("0", "The request to " + request.getUrl() + " failed: " + StringUtils.getMessage(e));
		}
		// These are kept before the status check so that HttpClient.readReceived can still read an
		// error body.
		responseCode = response.statusCode();
		bytes = response.body();
		HttpHeaders received = response.headers();
		for (Map.Entry<String, List<String>> header : received.map().entrySet()) {
			// Lower-casing lets getContentType find "content-type" whatever case the server used;
			// a repeated header is joined, e.g. values a and b become "a,b".
			headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
		}
		if (request.getLogger() != null) {
			request.getLogger().log(2, LogLevels.DEFAULT, method + " " + request.getUrl() + " -> " + responseCode);
		}
		if (responseCode >= 400) {
			String message = "The remote server returned an error: (" + responseCode + ")";
			// The body is parsed as XML when the content type contains "xml" in any case, else as
			// JSON.
			String detail = ResponseParser.getErrorMessage(getBody(), StringUtils.contains(getContentType(), "xml", true) ? "XML" : "JSON", "", "",
					StringUtils.join(ODataConstants.ERROR_CODE_PATHS), StringUtils.join(ODataConstants.ERROR_MESSAGE_PATHS), null);
			// For example, a 404 with no detail found gives "The remote server returned an error:
			// (404)."
			ODataException error = new ODataException(String.valueOf(responseCode), StringUtils.isEmpty(detail) ? message + "." : message + " " + detail);
			// A plain-text error body also goes whole to the checker, while the summarized error
			// is still thrown.
			if (checker != null && StringUtils.contains(getContentType(), "text/plain", true)) {
				checker.error = new ODataException(String.valueOf(responseCode), getBody());
			}
			throw error;
		}
		if (checker != null) {
			checker.check(this);
		}
	}

	public String getBody() {
		// The body is always decoded as UTF-8, whatever charset the response names.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public Hashtable<String, String> getHeaders() {
		return headers;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getStatusCode() {
		return responseCode;
	}

	public String getContentType() {
		return headers.get("content-type");
	}

	public void close() {
	}
}
