package WelneTo;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Builds the bodies of insert and update requests (JSON), and reads what the service says of the entities written. */
public class EntityBodyBuilder {
	public static String buildXml(String url, String link, String id, String namespace, String entity,
			Hashtable<String, EdmProperty> properties, double version, BodyFormat format, String operation) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	/**
	 * The entity as a JSON object: each property (a.b for b of the complex property a, or with children) as its
	 * Edm type (the last of a.b's "type|type" list) says: number, boolean, null or text. An insert names the entity's
	 * type (@odata.type, odata.type before 4.0) unless excludeType.
	 */
	public static String buildJson(String url, String link, String id, String namespace, String entity,
			Hashtable<String, EdmProperty> properties, double version, BodyFormat format, boolean excludeType, String operation) throws ODataException {
		JsonObject body = toJson(properties);
		if (!excludeType && "insert".equals(operation) && !StringUtils.isEmpty(namespace) && !StringUtils.isEmpty(entity)) {
			body.addProperty(version >= 4 ? "@odata.type" : "odata.type", "#" + namespace + "." + entity);
		}
		return body.toString();
	}

	private static JsonObject toJson(Hashtable<String, EdmProperty> properties) {
		JsonObject body = new JsonObject();
		for (EdmProperty property : properties.values()) {
			JsonObject parent = body;
			String[] path = property.name.split("\\.");
			for (int i = 0; i < path.length - 1; i++) {
				if (!parent.has(path[i]) || !parent.get(path[i]).isJsonObject()) {
					parent.add(path[i], new JsonObject());
				}
				parent = parent.getAsJsonObject(path[i]);
			}
			parent.add(path[path.length - 1], toJson(property));
		}
		return body;
	}

	static JsonElement toJson(EdmProperty property) {
		if (property.children != null) {
			return toJson(property.children);
		}
		String type = StringUtils.nullToEmpty(property.type).replaceAll(".*\\|", "");
		if (property.value == null) {
			return JsonNull.INSTANCE;
		} else if (type.equals("Edm.Boolean")) {
			return new JsonPrimitive(StringUtils.toBoolean(property.value, false));
		} else if (type.matches("Edm\\.(Decimal|Double|Single|Int\\d+|S?Byte)") && property.value.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
			return new JsonPrimitive(new BigDecimal(property.value));
		}
		return new JsonPrimitive(property.value);
	}

	/** The key of an entity id URL (.../set(key) or .../set(name=value,...)): the key, or name=value pairs, without quotes. */
	public static String[] parseEntityId(String entityId) throws ODataException {
		Matcher key = Pattern.compile("\\(([^()]*)\\)/?$").matcher(StringUtils.nullToEmpty(entityId).trim());
		if (!key.find()) {
			throw ErrorFactory2.create("The entity id [" + entityId + "] has no key.");
		}
		String[] pairs = key.group(1).split(",(?=(?:[^']*'[^']*')*[^']*$)");
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = URLDecoder.decode(pairs[i].trim(), StandardCharsets.UTF_8).replaceAll("^((?:[^=']*=)?)'(.*)'$", "$1$2").replace("''", "'");
		}
		return pairs;
	}

	/** Whether the error is the service's refusal of a request (an HTTP error status), as of an atomic $batch. */
	public static boolean isBatchFailure(ODataException ex) throws ODataException {
		return StringUtils.toInt(ex.getCode(), 0) >= 400;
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
