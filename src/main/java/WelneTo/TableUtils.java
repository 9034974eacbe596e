package WelneTo;

/** What a table named in a statement is. */
class TableUtils {
	/** Whether the table is a #TEMP table: its name holds '#', as in customers#TEMP. */
	static boolean isTempTable(SortOption table) {
		return table != null && table.getName().contains("#");
	}
}
