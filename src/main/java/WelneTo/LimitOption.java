package WelneTo;

/** A parsed statement on a table: the table, its WHERE condition and how many rows it skips and keeps. */
public class LimitOption implements Cloneable {
	private final SortOption table;
	private final FilterExpr where;
	private int limit;
	private final int offset;
	private boolean returningKeys;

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

	/** Sets the number of rows to keep (LimitOffsetQueryBuilder). */
	public void setLimit(TypedValue limit) {
		this.limit = Integer.parseInt(limit.getText());
	}

	/** The number of rows to skip. */
	public int getOffset() {
		return offset;
	}

	/** Whether the statement asks for the rows last inserted into its table (RETURNING KEYS). */
	public boolean isReturningKeys() {
		return returningKeys;
	}

	public void setReturningKeys(boolean returningKeys) {
		this.returningKeys = returningKeys;
	}

	/** The columns that the statement asks of the rows last inserted. */
	public ColumnList<RowData> getKeyColumns() {
		return new ColumnList<RowData>();
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the in-memory evaluation cannot answer the statement as it is (PlanRewriter): it answers all of them. */
	public boolean needsRewrite() {
		return false;
	}
}
