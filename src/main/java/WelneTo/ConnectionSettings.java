package WelneTo;

import java.util.HashMap;

/**
 * A named set of values: the input of an operation, a row being written, or the settings of a request.
 * A name may hold several values; names are matched without regard to case.
 */
public interface ConnectionSettings {
	String getValue(String name) throws ODataException;

	/** The setting of a key, by its name. */
	default Object get(SettingKey key) throws ODataException {
		return getValue(key.name());
	}

	String getValueAt(String name, int index) throws ODataException;

	/** The number of values held under the name. */
	int count(String name) throws ODataException;

	void setValue(String name, String value) throws ODataException;

	Iterable<String> getNames() throws ODataException;

	void remove(String name);

	/** Adds a value under the name, after those it holds. */
	void add(String name, String value);

	/** Makes the item hold the name, with an empty value if it has none. */
	void addKey(String name);

	boolean hasData();

	/** The first value of each name. */
	HashMap<String, String> getMap();

	/** Marks the item as one that operations may write to. */
	void setEnabled(boolean enabled);

	default void set(String name, String value) throws ODataException {
		setValue(name, value);
	}

	default void put(String name, String value) throws ODataException {
		setValue(name, value);
	}

	default String get(String name) throws ODataException {
		return getValue(name);
	}

	default String getProperty(String name) throws ODataException {
		return getValue(name);
	}
}
