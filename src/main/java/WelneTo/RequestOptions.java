package WelneTo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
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
	public boolean singleton;
	public String collectionFormat;
	public String pushOnNavigation;
	private final DataStore dataStore;
	private final List<JsonObject> entities = new ArrayList<JsonObject>();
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
		if (StringUtils.isEmpty(body.trim())) {
			return;
		}
		if (!StringUtils.isEmpty(dataStore.get("FeedPotentialXpath"))) {
			// a feed's entries at their XPath (Atom or JSON, read as MetadataLoader reads them), each of its primitive values
			for (XmlNode2 entry : MetadataLoader.entries(body, dataStore.get("FeedURL"), dataStore.get("FeedPotentialXpath"))) {
				JsonObject row = new JsonObject();
				for (XmlNode2 value : MetadataLoader.values(entry)) {
					row.addProperty(value.getLocalName(), value.hasProperty("null", "true") ? null : value.getText());
				}
				entities.add(row);
			}
			return;
		}
		if ("XML".equalsIgnoreCase(format) || body.trim().startsWith("<")) {
			throw ErrorFactory2.create("Reading Atom/XML responses is not supported; use the JSON format.");
		}
		JsonElement root;
		try {
			root = JsonParser.parseString(body);
		} catch (RuntimeException e) {
			throw ErrorFactory2.create("The response is not valid JSON: " + StringUtils.getMessage(e));
		}
		if (!root.isJsonObject()) {
			return;
		}
		JsonElement value = root.getAsJsonObject().get("value");
		count = text(root.getAsJsonObject().get("@odata.count"));
		nextLink = text(root.getAsJsonObject().get("@odata.nextLink"));
		if (!singleResult && !singleton && value != null && value.isJsonArray()) {
			for (JsonElement entity : (JsonArray) value) {
				if (entity.isJsonObject()) {
					add(entity.getAsJsonObject());
				}
			}
		} else {
			add(root.getAsJsonObject());
		}
	}

	/** An entity, or with pushOnNavigation the entities of that navigation of it (its rows are those of the navigation). */
	private void add(JsonObject entity) {
		JsonElement navigation = StringUtils.isEmpty(pushOnNavigation) ? entity : entity.get(pushOnNavigation);
		for (JsonElement e : navigation == null ? new JsonArray() : navigation.isJsonArray() ? (JsonArray) navigation : List.of(navigation)) {
			if (e.isJsonObject()) {
				JsonObject row = e.getAsJsonObject();
				if (navigation != entity) {
					row = row.deepCopy();
					for (Map.Entry<String, JsonElement> parent : entity.entrySet()) {
						if (!parent.getKey().equals(pushOnNavigation)) {
							row.add("parent." + parent.getKey(), parent.getValue());
						}
					}
				}
				entities.add(row);
			}
		}
	}

	@Override
	public void finish() throws ODataException {
		for (int i = 0; i < entities.size(); i++) {
			JsonObject entity = entities.get(i);
			List<String> mapped = mapElements(entity);
			for (Map.Entry<String, JsonElement> property : entity.entrySet()) {
				JsonElement v = property.getValue();
				if (!v.isJsonNull() && !property.getKey().equals("@odata.context") && !mapped.contains(property.getKey())) {
					dataStore.set(property.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
			}
			if (count != null) {
				dataStore.set("odata:count", count);
			}
			if (nextLink != null && i == entities.size() - 1) {
				dataStore.set("meta:nextpage", nextLink);
			}
			dataStore.writeRow();
		}
		entities.clear();
	}

	/**
	 * Writes the values that the request's element map names (elementmap:path, a/b under /json/, as elementmap:name),
	 * such as a function's primitive result "value"; returns the properties so written under another name.
	 */
	private List<String> mapElements(JsonObject entity) throws ODataException {
		List<String> mapped = new ArrayList<String>();
		for (int i = 0; i < dataStore.count("elementmap:path"); i++) {
			String[] path = dataStore.get("elementmap:path", i).replaceFirst("^/json/", "").split("/");
			JsonElement v = entity;
			for (String step : path) {
				v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(step) : null;
			}
			if (v != null && v.isJsonPrimitive()) {
				dataStore.set(dataStore.get("elementmap:name", i), v.getAsString());
				mapped.add(path[0]);
			}
		}
		return mapped;
	}

	private static String text(JsonElement element) {
		return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
	}
}
