package WelneTo;

import java.util.Hashtable;

/** The metadata of one table: its properties by name. */
public class UrlBuilder {
	private final Hashtable<String, String> properties = new Hashtable<String, String>();

	public String get(String name) {
		return properties.get(name);
	}
}
