package WelneTo;

/** The * of a select list: all the columns of its table. */
class WildcardEntry implements RowData {
	public String getName() {
		return "*";
	}
}
