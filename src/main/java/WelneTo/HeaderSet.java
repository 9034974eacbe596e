package WelneTo;

import java.util.LinkedHashMap;

/** The HTTP headers of a response, by name. */
public class HeaderSet extends LinkedHashMap<String, String> {
	public void add(String name, String value) {
		put(name, value);
	}
}
