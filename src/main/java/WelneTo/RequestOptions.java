package WelneTo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads an OData JSON response (a feed with "value", or a single entity) and writes one row per entity
 * to the DataStore. Primitive properties are written as text; nested values as JSON text. Every row carries
 * the feed's @odata.count as odata:count, and the last row its @odata.nextLink as meta:nextpage. With
 * pushOnNavigation, the rows are the entities of that expanded navigation of each entity, with the parent's
 * properties as parent.name. With FeedPotentialXpath, the rows are the entries of a feed (FeedURL) at that XPath.
 */
public class RequestOptions extends ResponseHandler {
	public boolean singleResult;
	/** A singleton's response; with pushOnNavigation, the navigation is single-valued and the response a feed of its parents. */
	public boolean singleton;
	public String collectionFormat;
	public String pushOnNavigation;
	private final DataStore dataStore;
	public String nestedNavigation;
	private final List<JsonObject[]> entities = new ArrayList<JsonObject[]>();
	private String format = "JSON";
	private String count;
	private String nextLink;

	public RequestOptions(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public void parse(String body) throws ODataException {
		// A blank body writes no rows and leaves count and nextLink as they were.
		if (StringUtils.isEmpty(body.trim())) {
			return;
		}
		// This branch comes before the XML check, so a feed read by XPath is not rejected for
		// being Atom.
		if (!StringUtils.isEmpty(dataStore.get("FeedPotentialXpath"))) {
			// a feed's entries at their XPath (Atom or JSON, read as MetadataLoader reads them), each of its primitive values
			for (XmlElement entry : MetadataLoader.entries(body, dataStore.get("FeedURL"), dataStore.get("FeedPotentialXpath"))) {
				JsonObject row = new JsonObject();
				for (XmlElement value : MetadataLoader.values(entry)) {
					// An entry value marked null becomes a JSON null, for which finish writes no
					// column.
					row.addProperty(value.getLocalName(), value.hasProperty("null", "true") ? null : value.getText());
				}
				add(row);
			}
			return;
		}
		if ("XML".equalsIgnoreCase(format) || body.trim().startsWith("<")) {
			throw ErrorFactory.create("Reading Atom/XML responses is not supported; use the JSON format.");
		}
		JsonElement root;
		try {
			root = JsonParser.parseString(body);
		} catch (RuntimeException e) {
			throw ErrorFactory.create("The response is not valid JSON: " + StringUtils.getMessage(e));
		}
		// A JSON array or primitive at the root writes no rows.
		if (!root.isJsonObject()) {
			return;
		}
		JsonElement value = root.getAsJsonObject().get("value");
		count = text(root.getAsJsonObject().get("@odata.count"));
		nextLink = text(root.getAsJsonObject().get("@odata.nextLink"));
		// The value array is read as a feed unless singleResult is set, or the response is a
		// singleton without pushOnNavigation; then the whole object is one row, even if it has an
		// array named value. Non-object items of the array are skipped.
		if (!singleResult && !(singleton && StringUtils.isEmpty(pushOnNavigation)) && value != null && value.isJsonArray()) {
			for (JsonElement entity : (JsonArray) value) {
				if (entity.isJsonObject()) {
					add(entity.getAsJsonObject());
				}
			}
		} else {
			add(root.getAsJsonObject());
		}
	}

	/**
	 * An entity, or with pushOnNavigation (and nestedNavigation under it) the entities of that navigation of it, each
	 * with its parent's properties; a row keeps the entities it was pushed from, outermost first.
	 */
	private void add(JsonObject... chain) {
		JsonObject entity = chain[chain.length - 1];
		// Pushing goes at most two levels: the first step uses pushOnNavigation, the second
		// nestedNavigation, and anything deeper is a row.
		String name = chain.length == 1 ? pushOnNavigation : chain.length == 2 ? nestedNavigation : null;
		if (StringUtils.isEmpty(name)) {
			entities.add(chain);
			return;
		}
		JsonElement navigation = entity.get(name);
		// An entity without the navigation gives no rows at all. A single-valued navigation is
		// read as a one-item list.
		for (JsonElement element : navigation == null ? new JsonArray() : navigation.isJsonArray() ? (JsonArray) navigation : List.of(navigation)) {
			if (element.isJsonObject()) {
				// The row is a copy, so adding parent.* keys leaves the entity in the chain
				// unchanged. A grandchild row gets parent.parent.x for the outer entity's x.
				JsonObject row = element.getAsJsonObject().deepCopy();
				for (Map.Entry<String, JsonElement> parent : entity.entrySet()) {
					if (!parent.getKey().equals(name)) {
						row.add("parent." + parent.getKey(), parent.getValue());
					}
				}
				JsonObject[] pushed = Arrays.copyOf(chain, chain.length + 1);
				pushed[chain.length] = row;
				add(pushed);
			}
		}
	}

	@Override
	public void finish() throws ODataException {
		for (int i = 0; i < entities.size(); i++) {
			JsonObject entity = entities.get(i)[entities.get(i).length - 1];
			List<String> mapped = mapElements(entities.get(i));
			for (Map.Entry<String, JsonElement> property : entity.entrySet()) {
				JsonElement value = property.getValue();
				if (!value.isJsonNull() && !property.getKey().equals("@odata.context") && !mapped.contains(property.getKey())) {
					dataStore.set(property.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
				}
			}
			if (count != null) {
				dataStore.set("odata:count", count);
			}
			// Only the last row gets the next page link.
			if (nextLink != null && i == entities.size() - 1) {
				dataStore.set("meta:nextpage", nextLink);
			}
			dataStore.writeRow();
		}
		entities.clear();
	}

	/**
	 * Writes the values that the request's element map names (elementmap:path, a/b under /json/, as elementmap:name),
	 * such as a function's primitive result "value", or a property of an entity that the row was pushed from (value/vendorPayments/id);
	 * returns the row's properties so written under another name.
	 */
	private List<String> mapElements(JsonObject[] chain) throws ODataException {
		List<String> mapped = new ArrayList<String>();
		// A link's index is its chain level: "value" is 0, pushOnNavigation 1 and nestedNavigation
		// 2. With pushOnNavigation vendorPayments, value/vendorPayments/id starts at chain[1] and
		// reads its id.
		List<String> links = Arrays.asList("value", pushOnNavigation, nestedNavigation);
		for (int i = 0; i < dataStore.count("elementmap:path"); i++) {
			String[] path = dataStore.get("elementmap:path", i).replaceFirst("^/json/", "").split("/");
			JsonElement value = chain[chain.length - 1];
			int start = 0;
			// Links are looked for only in a pushed row, and the last link in the path wins.
			for (int step = 0; chain.length > 1 && step < path.length; step++) {
				int level = links.indexOf(path[step]);
				if (level >= 0 && level < chain.length) {
					value = chain[level];
					start = step + 1;
				}
			}
			for (int step = start; step < path.length; step++) {
				value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(path[step]) : null;
			}
			if (value != null && value.isJsonPrimitive()) {
				dataStore.set(dataStore.get("elementmap:name", i), value.getAsString());
				// Only a path read from the row itself hides that property, so mapping "value"
				// writes no raw value column.
				if (start == 0) mapped.add(path[0]);
			}
		}
		return mapped;
	}

	private static String text(JsonElement element) {
		return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
	}
}
