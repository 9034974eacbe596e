/*
 * Exposes an ItemData through the ConnectionSettings calls, reading and writing the item's values
 * in place; the enabled setting is kept as an output flag on the adapter, not in the item.
 */
package WelneTo;

import java.util.HashMap;
import java.util.List;

/**
 * An item of the operation engine seen as ConnectionSettings.
 */
public class ItemAdapter implements ConnectionSettings {
	private final ItemData data;
	private boolean output;

	public ItemAdapter(ItemData data) {
		this.data = data;
	}

	public ItemData getData() {
		return data;
	}

	public boolean isOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	@Override
	public void setEnabled(boolean enabled) {
		setOutput(enabled);
	}

	@Override
	public String getValue(String name) {
		return getValueAt(name, 0);
	}

	@Override
	public String getValueAt(String name, int index) {
		List<String> values = data.getAll(name);
		// An unknown name yields an empty list from getAll, so any index past the values gives
		// null.
		return index < values.size() ? values.get(index) : null;
	}

	@Override
	public int count(String name) {
		return data.getAll(name).size();
	}

	public int getInt(String name) {
		return StringUtils.toInt(getValue(name), 0);
	}

	@Override
	public void setValue(String name, String value) {
		// put replaces every value of the name with this single one.
		data.put(name, value);
	}

	/** Sets the value at the index of the name's values. */
	public void setTypedValue(String name, String value, int index) {
		data.set(name, value, index);
	}

	@Override
	public Iterable<String> getNames() {
		return data.getNames();
	}

	public void clear(String pattern) {
		data.remove(pattern);
	}

	public String get(String name, int index) {
		return getValueAt(name, index);
	}

	public void set(String name, String value, int index) {
		setTypedValue(name, value, index);
	}

	@Override
	public void remove(String name) {
		data.remove(name);
	}

	@Override
	public void add(String name, String value) {
		// Passing the current count appends, since ItemData.set adds a value when the index is
		// past the last.
		data.set(name, value, count(name));
	}

	@Override
	public void addKey(String name) {
		// Only a name with no values gets an empty one; existing values stay.
		if (count(name) == 0) {
			data.put(name, "");
		}
	}

	@Override
	public boolean hasData() {
		return !data.getNames().isEmpty();
	}

	@Override
	public HashMap<String, String> getMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String name : data.getNames()) {
			// Each name keeps only its first value, keyed by the case first used.
			map.put(name, getValue(name));
		}
		return map;
	}
}
