package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The properties of one connection, read from a connection string of the form Name=value;Name2=value2.
 * A value may be quoted with " or ' to hold a ';'.
 */
public class ConnectionManager2 implements ConnectionProperties {
	private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public ConnectionManager2(String connectionString) {
		int i = 0;
		String s = connectionString == null ? "" : connectionString;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = s.substring(i, eq).trim();
			int start = eq + 1;
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
			int end;
			String value;
			if (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'')) {
				int close = s.indexOf(s.charAt(start), start + 1);
				close = close < 0 ? s.length() : close;
				value = s.substring(start + 1, close);
				end = s.indexOf(';', close);
			} else {
				end = s.indexOf(';', start);
				value = s.substring(start, end < 0 ? s.length() : end).trim();
			}
			if (!name.isEmpty()) {
				set(name, value);
			}
			i = end < 0 ? s.length() : end + 1;
		}
	}

	@Override
	public String get(String name) {
		return values.get(name.toLowerCase());
	}

	public void set(String name, String value) {
		names.putIfAbsent(name.toLowerCase(), name);
		values.put(name.toLowerCase(), value);
	}

	public List<String> getNames() {
		return new ArrayList<String>(names.values());
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		return StringUtils.toBoolean(get(name), defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return StringUtils.toInt(get(name), defaultValue);
	}

	/** The catalog that holds the companies (schemas) of the connection. */
	public String getCatalogName() {
		return StringUtils.defaultIfEmpty(get("Catalog"), "D365BusinessCentral");
	}

	public String getCatalog() {
		return getCatalogName();
	}
}
