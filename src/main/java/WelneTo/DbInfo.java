package WelneTo;

import java.util.HashMap;

/** What the cache database tells of itself: its type names with their SQL types. */
class DbInfo {
	private final HashMap<String, Integer> columnTypes = new HashMap<String, Integer>();

	HashMap<String, Integer> getColumnTypes() {
		return columnTypes;
	}
}
