package WelneTo;

/**
 * A named set of values: the input of an operation, a row being written, or the settings of a request.
 * A name may hold several values; names are matched without regard to case.
 */
public interface ConnectionSettings {
	String getValue(String name) throws ODataException;

	String getValueAt(String name, int index) throws ODataException;

	/** The number of values held under the name. */
	int count(String name) throws ODataException;

	void setValue(String name, String value) throws ODataException;

	Iterable<String> getNames() throws ODataException;

	/** Marks the item as one that operations may write to. */
	void setEnabled(boolean enabled);

	default void set(String name, String value) throws ODataException {
		setValue(name, value);
	}

	default String getProperty(String name) throws ODataException {
		return getValue(name);
	}
}
