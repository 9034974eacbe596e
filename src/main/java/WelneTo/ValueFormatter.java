package WelneTo;

import java.util.Hashtable;
import java.util.Locale;

import com.google.gson.JsonPrimitive;

/** Writes the values of a request: OData literals for URLs, and the parameters and entities of request bodies. */
public interface ValueFormatter {
	/**
	 * A value as an OData literal of its Edm type: text quoted ('' for '), an enumeration's member after its type,
	 * numbers, booleans, dates and (from 4.0) GUIDs as they are; before 4.0 GUIDs and date-times with their prefix.
	 * Encoded for a URL when encode. The value is taken as written: raw and the formats are not used here.
	 */
	static String formatValue(String type, String value, double version, String enumType, boolean raw, String dateFormat,
			String timeFormat, String timestampFormat, Locale locale, boolean encode) {
		String literal;
		if (value == null) {
			literal = "null";
		} else if (!StringUtils.isEmpty(enumType)) {
			literal = enumType + "'" + value.replace("'", "''") + "'";
		} else if (StringUtils.nullToEmpty(type).matches("Edm\\.(Int\\d+|Decimal|Double|Single|S?Byte|Boolean|Date|TimeOfDay|DateTimeOffset)")
				|| "Edm.Guid".equals(type) && version >= 4) {
			literal = value;
		} else if ("Edm.Guid".equals(type) || "Edm.DateTime".equals(type)) {
			literal = type.substring(4).toLowerCase() + "'" + value + "'";
		} else {
			literal = "'" + value.replace("'", "''") + "'";
		}
		return encode ? StringUtils.replace(StringUtils.urlEncode(literal), "+", "%20") : literal;
	}

	/** A parameter as a property of a JSON body: "name": value, as its Edm type says. */
	static String paramToJson(EdmProperty param, String indent, double version) {
		return indent + new JsonPrimitive(param.columnName) + ": " + EntityBodyBuilder.toJson(param);
	}

	/** A parameter as an element of an XML body. */
	static String paramToXml(EdmProperty param, String indent, double version) {
		String value = StringUtils.htmlEncode(param.value);
		return indent + "<" + param.columnName + ">" + value + "</" + param.columnName + ">";
	}

	static String entityToJson(String url, String link, String indent, String namespace, String entity, Hashtable<String, EdmProperty> properties,
			double version, BodyFormat format, Object serializerSettings, String operation) throws ODataException {
		properties.values().forEach(property -> property.name = StringUtils.defaultIfEmpty(property.columnName, property.name)); // by OData name
		return EntityBodyBuilder.buildJson(url, link, indent, namespace, entity, properties, version, format, true, operation);
	}

	static String entityToXml(String url, String link, String indent, String namespace, String entity, Hashtable<String, EdmProperty> properties,
			double version, BodyFormat format, String operation) throws ODataException {
		return EntityBodyBuilder.buildXml(url, link, indent, namespace, entity, properties, version, format, operation);
	}
}
