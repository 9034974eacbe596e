package WelneTo;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values of one row that a request writes or addresses, by column name (any case); as a TokenSource, their names. */
public class QueryFilter extends TokenSource {
	private final String[] names;
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private int position;

	public QueryFilter(Map<String, String> row) {
		names = row.keySet().toArray(new String[0]);
		row.forEach((name, value) -> values.put(name.toLowerCase(), value));
	}

	/** The value of the column, null if the row has none. */
	public String get(String name) {
		return values.get(name.toLowerCase());
	}

	/** Goes back to the first name. */
	@Override
	public void reset() {
		position = 0;
	}

	@Override
	public int indexOfName(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Whether a name is left to read from the current position on. */
	@Override
	public boolean isValid() {
		return position < names.length;
	}

	@Override
	public String nameAt(int index) throws ODataException {
		if (index < 0 || index >= names.length) {
			throw new ODataException("rsb:call", "No column at position " + index + ".");
		}
		position = index + 1;
		return names[index];
	}

	@Override
	public String[] getTokens() {
		return names.clone();
	}
}
