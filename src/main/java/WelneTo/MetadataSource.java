package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The keys of the rows that the INSERTs of a connection added: of the last INSERT, and of the last on each table. */
class MetadataSource {
	private final LinkedHashMap<String, List<ConnectionSettings>> keys = new LinkedHashMap<String, List<ConnectionSettings>>();
	private List<ConnectionSettings> last;

	/** Records the result of an INSERT on the table: a row with the key of each row added. */
	void setKeys(String table, ResultRow result) {
		last = new ArrayList<ConnectionSettings>(result.getRows());
		keys.remove(table.toLowerCase());
		keys.put(table.toLowerCase(), last);
	}

	List<ConnectionSettings> getLastKeys() {
		return last;
	}

	List<ConnectionSettings> getKeys(String table) {
		return keys.get(table.toLowerCase());
	}

	List<ConnectionSettings> getAllKeys() {
		List<ConnectionSettings> all = new ArrayList<ConnectionSettings>();
		keys.values().forEach(all::addAll);
		return all;
	}
}
