package WelneTo;

import java.util.LinkedHashMap;
import java.util.List;

/** A parsed SELECT: its columns (none for *), COUNT(*), and ORDER BY columns with their direction. */
public class SelectStatement extends SqlStatement {
	private final List<String> columns;
	private final boolean count;
	private final LinkedHashMap<String, Boolean> orderBy;

	public SelectStatement(SortOption table, List<String> columns, boolean count, FilterExpr where, LinkedHashMap<String, Boolean> orderBy,
			int limit, int offset, LinkedHashMap<String, String> criteria) {
		super(table, false, criteria, where, limit, offset);
		this.columns = columns;
		this.count = count;
		this.orderBy = orderBy;
	}

	public List<String> getColumns() {
		return columns;
	}

	public boolean isCount() {
		return count;
	}

	/** The ORDER BY columns, each with true when descending. */
	public LinkedHashMap<String, Boolean> getOrderBy() {
		return orderBy;
	}

	/**
	 * The statement on all columns, without its LIMIT, OFFSET and COUNT(*): for a service that cannot answer the whole
	 * WHERE, whose rows must hold every column that the rest of the statement reads.
	 */
	public SelectStatement withoutLimits() {
		return new SelectStatement(getTable(), new java.util.ArrayList<String>(), false, getWhere(), orderBy, -1, 0, getCriteria());
	}

	public String getSourceName() {
		return getTableName();
	}

	public FilterExpr getFilter() {
		return getWhere();
	}
}
