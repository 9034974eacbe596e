package WelneTo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;

/**
 * An HTTP request to the service: its URL, headers and authorization. The authentication scheme and the
 * credentials come from the request's settings (authscheme, user, password), and so do custom headers
 * (header:name / header:value pairs).
 */
public class HttpRequest {
	private final ConnectionSettings settings;
	private final ConnectionManager config;
	private final Hashtable<String, String> headers = new Hashtable<String, String>();
	private String url;
	private Logger logger;

	public HttpRequest(ConnectionSettings settings, ConnectionManager config) throws ODataException {
		this.settings = settings;
		this.config = config;
		// The credentials are user:password in UTF-8, then Base64. User "a" and password "b" give
		// "Basic YTpi".
		if (StringUtils.equalsIgnoreCase(settings.getValue("authscheme"), "BASIC")) {
			String credentials = StringUtils.valueOf(settings.getValue("user")) + ":" + StringUtils.valueOf(settings.getValue("password"));
			setAuthorization("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (!StringUtils.isEmpty(settings.getValue("useragent"))) {
			setHeader("User-Agent", settings.getValue("useragent"));
		}
		// Custom headers: the i-th header:name goes with the i-th header:value.
		for (int i = 0; i < settings.count("header:name"); i++) {
			// Custom headers are set after Basic and User-Agent, so a custom Authorization or
			// User-Agent replaces them. The value is read at the same index as its name.
			setHeader(settings.getValueAt("header:name", i), StringUtils.valueOf(settings.getValueAt("header:value", i)));
		}
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	Logger getLogger() {
		return logger;
	}

	public Hashtable<String, String> getHeaders() {
		return headers;
	}

	/** Sets a header, replacing one of the same name in any case. */
	public void setHeader(String name, String value) {
		// Hashtable keys are case-sensitive. Removing every spelling first keeps one entry per
		// header, under the latest spelling.
		headers.keySet().removeIf(name::equalsIgnoreCase);
		headers.put(name, value);
	}

	public void setContentType(String contentType) {
		setHeader("Content-Type", contentType);
	}

	public void setAuthorization(String value) {
		setHeader("Authorization", value);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/** The time-out of the request in seconds, 0 for none. */
	int getTimeout() {
		// Without a config the request times out after 60 seconds.
		return config == null ? 60 : config.getInt("Timeout", 60);
	}
}
