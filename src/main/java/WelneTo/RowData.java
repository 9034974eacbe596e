package WelneTo;

/** A named item of a statement's column list. */
public interface RowData {
	String getName();

	/** The name the item's value is read by in a row: its name unless it has an alias. */
	default String getAlias() {
		return getName();
	}

	/** Whether the item is a ? parameter of the statement; the SQL front end gives none. */
	default boolean isParameter() {
		return false;
	}

	/** The term that gives the item its value (an INSERT's literal), null if none; and that value. */
	default ColumnRef getSource() {
		return null;
	}

	default ValueWrapper getTypedValue() {
		return getSource() == null ? null : getSource().getValue();
	}
}
