package WelneTo;

/** A named item of a statement's column list. */
public interface RowData {
	String getName();

	/** The name the item's value is read by in a row: its name unless it has an alias. */
	default String getAlias() {
		return getName();
	}
}
