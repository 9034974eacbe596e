package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of one item of the operation engine: names in the order first set, matched without
 * regard to case, each with one or more values.
 */
public class ItemData {
	private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public List<String> getNames() {
		return new ArrayList<String>(names.values());
	}

	public List<String> getAll(String name) {
		List<String> list = values.get(name.toLowerCase());
		return list == null ? new ArrayList<String>() : list;
	}

	public void put(String name, String value) {
		names.putIfAbsent(name.toLowerCase(), name);
		List<String> list = new ArrayList<String>();
		list.add(value);
		values.put(name.toLowerCase(), list);
	}

	/** Sets the value at the index; an index past the last value adds one. */
	public void set(String name, String value, int index) {
		names.putIfAbsent(name.toLowerCase(), name);
		List<String> list = values.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<String>());
		if (index < list.size()) {
			list.set(index, value);
		} else {
			list.add(value);
		}
	}

	/** Removes the names that match the pattern: "*" all, "abc*" those that start with abc, else the name. */
	public void remove(String pattern) {
		String p = pattern.toLowerCase();
		boolean prefix = p.endsWith("*");
		String start = prefix ? p.substring(0, p.length() - 1) : p;
		names.keySet().removeIf(k -> prefix ? k.startsWith(start) : k.equals(start));
		values.keySet().retainAll(names.keySet());
	}

	public static ItemData copy(ItemData item, boolean deep) {
		ItemData copy = new ItemData();
		copy.names.putAll(item.names);
		for (Map.Entry<String, List<String>> e : item.values.entrySet()) {
			copy.values.put(e.getKey(), deep ? new ArrayList<String>(e.getValue()) : e.getValue());
		}
		return copy;
	}
}
