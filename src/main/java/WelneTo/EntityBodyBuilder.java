package WelneTo;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Builds the bodies of insert and update requests (JSON or Atom), and reads what the service says of the entities written. */
public class EntityBodyBuilder {
	/**
	 * The entity as XML: for an insert or update an Atom entry (on insert with the category of the entity's type) whose
	 * m:properties hold its properties as d: elements, in the namespaces of the OData version (4.0 on, else those
	 * before); for other operations the property elements alone, as within a request's parameters.
	 */
	public static String buildXml(String url, String link, String id, String namespace, String entity,
			Hashtable<String, EdmProperty> properties, double version, BodyFormat format, String operation) {
		// A later property with the same name replaces an earlier one. The order is the
		// Hashtable's iteration order.
		Map<String, EdmProperty> byName = new LinkedHashMap<String, EdmProperty>();
		properties.values().forEach(property -> byName.put(property.name, property));
		// Outside insert and update, elements carry no prefix, m:null or m:type.
		if (!"insert".equals(operation) && !"update".equals(operation)) {
			return toXml(byName, "");
		}
		boolean v4 = version >= 4;
		// For 4.0 and later, d and m are ".../ns/data" and ".../ns/metadata". Before 4.0 they are
		// ".../dataservices" and ".../dataservices/metadata".
		String ns = v4 ? "http://docs.oasis-open.org/odata/ns/" : "http://schemas.microsoft.com/ado/2007/08/dataservices";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"" + ns + (v4 ? "data" : "")
				+ "\" xmlns:m=\"" + ns + (v4 ? "" : "/") + "metadata\">\r\n"
				+ ("insert".equals(operation) && !StringUtils.isEmpty(namespace) && !StringUtils.isEmpty(entity)
						? "<category term=\"" + (v4 ? "#" : "") + namespace + "." + entity + "\" scheme=\"" + ns + (v4 ? "" : "/") + "scheme\"/>\r\n" : "")
				+ "<content type=\"application/xml\"><m:properties>" + toXml(byName, "d:") + "</m:properties></content>\r\n</entry>";
	}

	/**
	 * Properties by name as elements of the prefix: a.b as b within a, a complex property with its children; in an
	 * entry (prefix d:) a null as m:null and a type other than Edm.String (the last of a "type|type" list) as m:type.
	 */
	private static String toXml(Map<String, EdmProperty> properties, String prefix) {
		StringBuilder xml = new StringBuilder();
		Map<String, Map<String, EdmProperty>> nested = new LinkedHashMap<String, Map<String, EdmProperty>>();
		properties.forEach((name, property) -> {
			// Only the text after the last "|" counts, so "Edm.String|Edm.Int32" gives Edm.Int32.
			String tag = prefix + name, type = StringUtils.nullToEmpty(property.type).replaceAll(".*\\|", "");
			// The name is split at its first dot only. "a.b.c" puts b.c under a, and the recursion
			// then puts c under b. A name that starts with a dot is not nested.
			if (name.indexOf('.') > 0) {
				nested.computeIfAbsent(name.substring(0, name.indexOf('.')), n -> new LinkedHashMap<String, EdmProperty>()).put(name.substring(name.indexOf('.') + 1), property);
			} else if (property.children != null) {
				Map<String, EdmProperty> children = new LinkedHashMap<String, EdmProperty>();
				property.children.values().forEach(child -> children.put(child.name, child));
				xml.append("<" + tag + ">" + toXml(children, prefix) + "</" + tag + ">");
			} else if (property.value == null) {
				xml.append("<" + tag + (prefix.isEmpty() ? "/>" : " m:null=\"true\"/>"));
			} else {
				xml.append("<" + tag + (prefix.isEmpty() || type.isEmpty() || type.equals("Edm.String") ? "" : " m:type=\"" + type + "\"") + ">"
						+ StringUtils.htmlEncode(property.value) + "</" + tag + ">");
			}
		});
		// Nested groups come after all the flat properties. A flat "a" and an "a.b" would give two
		// a elements.
		nested.forEach((name, children) -> xml.append("<" + prefix + name + ">" + toXml(children, prefix) + "</" + prefix + name + ">"));
		return xml.toString();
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
			body.addProperty(version >= 4 ? "@odata.type" : "odata.type", (version >= 4 ? "#" : "") + namespace + "." + entity);
		}
		return body.toString();
	}

	private static JsonObject toJson(Hashtable<String, EdmProperty> properties) {
		JsonObject body = new JsonObject();
		for (EdmProperty property : properties.values()) {
			JsonObject parent = body;
			// Every dot opens a level. A non-object already stored on the path is replaced by an
			// object, and a later property with the same leaf overwrites the earlier one.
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
		// This takes the parenthesised part at the very end, allowing one trailing slash, e.g.
		// .../Customers(Id=1,Name='a').
		Matcher key = Pattern.compile("\\(([^()]*)\\)/?$").matcher(StringUtils.nullToEmpty(entityId).trim());
		if (!key.find()) {
			throw ErrorFactory.create("The entity id [" + entityId + "] has no key.");
		}
		// This splits only on commas followed by an even number of quotes, i.e. commas outside
		// quotes. "Id=1,Name='a,b'" gives "Id=1" and "Name='a,b'".
		String[] pairs = key.group(1).split(",(?=(?:[^']*'[^']*')*[^']*$)");
		for (int i = 0; i < pairs.length; i++) {
			// Decoding happens after the split, so an encoded %2C never splits a key. Surrounding
			// quotes are dropped and '' becomes ', e.g. "Name='O''Neil'" gives "Name=O'Neil".
			// URLDecoder also turns "+" into a space.
			pairs[i] = URLDecoder.decode(pairs[i].trim(), StandardCharsets.UTF_8).replaceAll("^((?:[^=']*=)?)'(.*)'$", "$1$2").replace("''", "'");
		}
		return pairs;
	}

	/** Whether the error is the service's refusal of a request (an HTTP error status), as of an atomic $batch. */
	public static boolean isBatchFailure(ODataException ex) throws ODataException {
		// A code that is not a number counts as 0, so it is not a failure.
		return StringUtils.toInt(ex.getCode(), 0) >= 400;
	}

	/** The URL without surrounding blanks and trailing slashes. */
	public static String normalizeUrl(String url) {
		return url.trim().replaceAll("/+$", "");
	}

	/** The entity of a table's row as the properties of a request body: each column but the read-only ones, by its OData name and type, with no value yet. */
	public static Object build(ConnectionManager connection, UrlBuilder table, SortOption statementTable, ColumnSetBuilder columns) {
		Hashtable<String, EdmProperty> properties = new Hashtable<String, EdmProperty>();
		for (ColumnInfo column : columns.build()) {
			// Read-only columns are left out. Properties are keyed by the column's internal name.
			if (!column.isReadOnly()) {
				properties.put(column.getInternalName(), ODataSource.property(column, null));
			}
		}
		return properties;
	}

	/** A link against a base URL: an absolute link as it is, a relative one resolved on the base. */
	public static String resolveUrl(String base, String link) {
		return link.matches("(?i)https?://.*") ? link : java.net.URI.create(base.endsWith("/") ? base : base + "/").resolve(link).toString();
	}

	/** The odata.maxpagesize preference of the CustomHeaders setting, null if it has none. */
	public static String findPageSize(String customHeaders) {
		// The first match wins, and only its digits are taken. customHeaders must not be null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("odata\\.maxpagesize\\s*=\\s*(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(customHeaders);
		return m.find() ? m.group(1) : null;
	}
}
