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
 * to the DataStore. Primitive properties are written as text; nested values as JSON text.
 */
public class RequestOptions extends ResponseHandler {
	public boolean singleResult;
	public boolean singleton;
	public String collectionFormat;
	public String pushOnNavigation;
	private final DataStore dataStore;
	private final List<JsonObject> entities = new ArrayList<JsonObject>();
	private String format = "JSON";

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
		if (!singleResult && !singleton && value != null && value.isJsonArray()) {
			for (JsonElement entity : (JsonArray) value) {
				if (entity.isJsonObject()) {
					entities.add(entity.getAsJsonObject());
				}
			}
		} else {
			entities.add(root.getAsJsonObject());
		}
	}

	@Override
	public void finish() throws ODataException {
		for (JsonObject entity : entities) {
			for (Map.Entry<String, JsonElement> property : entity.entrySet()) {
				JsonElement v = property.getValue();
				if (!v.isJsonNull() && !property.getKey().equals("@odata.context")) {
					dataStore.set(property.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
				}
			}
			dataStore.writeRow();
		}
		entities.clear();
	}
}
