package WelneTo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the model of the service: as an operation, the $metadata named by its input's settings (a document
 * read before is taken from the connection's cache); or, handed to a request, from a feed.
 */
public class MetadataLoader extends ResponseHandler implements Navigable {
	private Metadata metadata;
	private final StringBuilder feed = new StringBuilder();

	public MetadataLoader() {
	}

	public MetadataLoader(DataStore dataStore) {
	}

	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager connection = (ConnectionManager) context.getObject("connection");
		// The key holds the input url, so each URL of a connection has its own entry. Once loaded,
		// a model is taken from the cache from then on.
		String key = "$metadata " + context.get("url");
		metadata = (Metadata) connection.getMetadataCache().get(key);
		if (metadata == null) {
			ODataClient client = new ODataClient(context);
			client.loadMetadata(true);
			metadata = client.getMetadata();
			connection.getMetadataCache().put(key, metadata);
		}
	}

	@Override
	public String getName() {
		return "";
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void close() {
		metadata = null;
	}

	/**
	 * The model of the feed read: one entity set, named by the feed's Atom title or else by the last segment of its URL,
	 * whose entity type has the primitive properties of its entries (Atom m:type, else Edm.String; JSON as the values
	 * are), and whose annotation feedpotentialxpath is the XPath of the entries.
	 */
	public void complete() throws ODataException {
		// The first non-blank character decides the format: '<' is Atom, anything else JSON. read
		// decides the same way.
		boolean atom = feed.toString().trim().startsWith("<");
		NodeCursor cursor = read(feed.toString(), url, atom ? "/feed" : "/json/value");
		EntitySetInfo set = new EntitySetInfo();
		// The fallback name cuts the query and fragment, then everything up to the last '/':
		// "svc/Orders?$top=1" gives "Orders".
		set.name = StringUtils.nullToEmpty(url).replaceAll("[?#].*", "").replaceAll(".*/", "");
		// The set's type and link are one EntityTypeDef.
		set.type = set.link = new EntityTypeDef();
		for (Object o : cursor.getChildren()) {
			XmlElement entry = (XmlElement) o;
			// Only direct children of /feed are seen here, so this is the feed's own title, not an
			// entry's. A later title replaces an earlier one.
			if (atom && entry.getLocalName().equals("title") && !entry.getText().isBlank()) {
				set.name = entry.getText().trim();
			}
			// In JSON every item of /json/value is an entry. In Atom only the entry children are,
			// and other children add no properties.
			for (XmlElement value : !atom || entry.getLocalName().equals("entry") ? values(entry) : new ArrayList<XmlElement>()) {
				// A property is added once by name: its type is taken from the first entry that
				// has it. orderIndex follows first appearance: 0, 1, 2…
				if (set.type.properties.stream().noneMatch(d -> d.name.equals(value.getLocalName()))) {
					PropertyDef property = new PropertyDef();
					property.name = value.getLocalName();
					property.type = typeOf(value);
					property.orderIndex = set.type.properties.size();
					set.type.properties.add(property);
				}
			}
		}
		SchemaDef schema = new SchemaDef();
		schema.namespace = set.type.namespace = "Feed";
		set.type.name = set.qualifiedName = set.name;
		set.type.fullName = schema.namespace + "." + set.name;
		Annotation xpath = new Annotation();
		xpath.term = "feedpotentialxpath";
		xpath.value = atom ? "/feed/entry" : "/json/value";
		set.annotations.add(xpath);
		schema.types.put(set.type.fullName, set.type);
		schema.entitySets.add(set);
		schema.entitySetsByType.put(set.type.fullName, set);
		metadata = new Metadata();
		// 3.0 only for an Atom feed that mentions the ADO namespace. JSON is always 4.0.
		metadata.version = atom && feed.toString().contains("schemas.microsoft.com/ado") ? "3.0" : "4.0";
		metadata.schemas.add(schema);
		// The feed text is cleared so the same loader can take another feed.
		feed.setLength(0);
	}

	/** The feed (Atom when it starts with '<', else JSON) parsed and at the XPath; an error names the feed's URL. */
	private static NodeCursor read(String feed, String url, String xpath) throws ODataException {
		NodeCursor cursor = new NodeCursor(null, null);
		cursor.setFormat(feed.trim().startsWith("<") ? 0 : NodeCursor.FORMAT_JSON);
		cursor.setInput(feed);
		try {
			cursor.parse();
			cursor.setXPath(xpath);
		} catch (RuntimeException e) {
			// Both a parse failure and a missing XPath reach here as a RuntimeException:
			// NodeCursor's IllegalArgumentException, or Gson's parse error.
			throw ErrorFactory.create("The feed at " + url + " could not be read: " + e.getMessage());
		}
		return cursor;
	}

	/**
	 * The entries of a feed at their XPath (feedpotentialxpath, as complete gives it): the elements of that name under
	 * the XPath's parent, a JSON array standing for its items.
	 */
	public static List<XmlElement> entries(String feed, String url, String xpath) throws ODataException {
		List<XmlElement> entries = new ArrayList<XmlElement>();
		// The XPath must contain '/'. "/feed/entry" is read at "/feed" and keeps the children
		// named entry. "/json/value" keeps value, whose array items become the entries.
		for (Object o : read(feed, url, xpath.substring(0, xpath.lastIndexOf('/'))).getChildren()) {
			XmlElement node = (XmlElement) o;
			if (node.getLocalName().equals(xpath.substring(xpath.lastIndexOf('/') + 1))) {
				entries.addAll(node.userData instanceof JsonArray ? node.getChildList() : List.of(node));
			}
		}
		return entries;
	}

	/** The primitive values of an entry (those typeOf types): of an Atom entry's m:properties, or of a JSON item. */
	public static List<XmlElement> values(XmlElement entry) {
		// A JSON item holds its values itself. An Atom entry is searched for its m:properties.
		XmlElement properties = entry.userData instanceof JsonElement ? entry : properties(entry);
		List<XmlElement> values = new ArrayList<XmlElement>();
		for (Object p : properties == null ? new ArrayList<Object>() : properties.getChildList()) {
			if (typeOf((XmlElement) p) != null) {
				values.add((XmlElement) p);
			}
		}
		return values;
	}

	/** The Edm type of a primitive value: its Atom m:type, else Edm.String; in JSON as the value is. Null for any other value. */
	private static String typeOf(XmlElement value) {
		// Elements with children are not primitive, and neither are JSON members whose names
		// contain '@', such as annotations.
		if (value.getChildCount() > 0 || value.getLocalName().contains("@")) {
			return null;
		} else if (value.userData instanceof JsonElement) {
			JsonElement v = (JsonElement) value.userData;
			// JSON null is not a primitive, so null members are left out. Every number, whole or
			// not, is Edm.Decimal.
			return !v.isJsonPrimitive() ? null : v.getAsJsonPrimitive().isBoolean() ? "Edm.Boolean" : v.getAsJsonPrimitive().isNumber() ? "Edm.Decimal" : "Edm.String";
		}
		for (Object a : value.properties) {
			// Any attribute named type counts, whatever its prefix.
			if (((XmlAttribute) a).getName().equals("type")) {
				return ((XmlAttribute) a).getValue();
			}
		}
		return "Edm.String";
	}

	/** The m:properties element of an Atom entry (under its content, or beside it for a media entry). */
	private static XmlElement properties(XmlElement node) {
		for (Object o : node.getChildList()) {
			// Depth-first over all descendants: the first properties element found wins.
			XmlElement found = ((XmlElement) o).getLocalName().equals("properties") ? (XmlElement) o : properties((XmlElement) o);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void parse(String body) {
		feed.append(body);
	}

	@Override
	public void finish() {
	}
}
