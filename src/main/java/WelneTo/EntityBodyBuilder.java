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
}
