package WelneTo;

/** A parsed statement on a table: the table, its WHERE condition and how many rows it skips and keeps. */
public class LimitOption {
	private final SortOption table;
	private final FilterExpr where;
	private final int limit;
	private final int offset;

	public LimitOption(SortOption table, FilterExpr where, int limit, int offset) {
		this.table = table;
		this.where = where;
		this.limit = limit;
		this.offset = offset;
	}

	public SortOption getTable() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}

	/** The WHERE condition, null if none. */
	public FilterExpr getWhere() {
		return where;
	}

	/** The number of rows to keep, -1 for all. */
	public int getLimit() {
		return limit;
	}

	/** The number of rows to skip. */
	public int getOffset() {
		return offset;
	}
}
