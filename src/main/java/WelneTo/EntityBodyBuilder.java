package WelneTo;

import java.util.Hashtable;

/** Builds the bodies of insert and update requests. Declared here; its work comes with the insert/update jobs. */
public class EntityBodyBuilder {
	public static String buildXml(String url, String link, String id, String namespace, String entity,
			Hashtable<String, EdmProperty> properties, double version, BodyFormat format, String operation) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public static String buildJson(String url, String link, String id, String namespace, String entity,
			Hashtable<String, EdmProperty> properties, double version, BodyFormat format, boolean excludeType, String operation) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public static String[] parseEntityId(String entityId) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public static boolean isBatchFailure(ODataException ex) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	/** The URL without surrounding blanks and trailing slashes. */
	public static String normalizeUrl(String url) {
		return url.trim().replaceAll("/+$", "");
	}

	/** The entity of a table's row as a request body. */
	public static Object build(ConnectionManager2 connection, UrlBuilder table, SortOption name, ColumnSetBuilder columns) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	/** A link against a base URL: an absolute link as it is, a relative one resolved on the base. */
	public static String resolveUrl(String base, String link) {
		return link.matches("(?i)https?://.*") ? link : java.net.URI.create(base.endsWith("/") ? base : base + "/").resolve(link).toString();
	}

	/** The odata.maxpagesize preference of the CustomHeaders setting, null if it has none. */
	public static String findPageSize(String customHeaders) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("odata\\.maxpagesize\\s*=\\s*(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(customHeaders);
		return m.find() ? m.group(1) : null;
	}
}
