package WelneTo;

import java.util.HashSet;
import java.util.Set;

/** A request to the data service: its JSONP callback, its flags, and the response it writes to. */
public class ServiceRequest {
	public String callback;
	public final Set<String> flags = new HashSet<String>();
	private final ResponseContext response;

	public ServiceRequest(ResponseContext response) {
		this.response = response;
	}

	public ResponseContext getResponseContext() {
		return response;
	}

	public HeaderSet getHeaders(String name) throws RequestException {
		return response.getHeaders(name);
	}
}
