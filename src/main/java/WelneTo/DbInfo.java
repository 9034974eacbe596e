package WelneTo;

import java.util.HashMap;

/** What the cache database tells of itself: its type names with their SQL types. */
class DbInfo {
	private final HashMap<String, Integer> columnTypes = new HashMap<String, Integer>();
	/** The types a property of the database holds its values in, first and second (AbstractEvaluator). */
	TypeInfo primaryType = TypeInfo.DEFAULT.create(), secondaryType = TypeInfo.DEFAULT.create();

	TypeInfo getPrimaryType() {
		return primaryType;
	}

	TypeInfo getSecondaryType() {
		return secondaryType;
	}

	HashMap<String, Integer> getColumnTypes() {
		return columnTypes;
	}
}
