package WelneTo;

import java.util.LinkedHashMap;
import java.util.List;

/** A parsed SELECT: its columns (none for *), COUNT(*), and ORDER BY columns with their direction. */
public class SelectStatement extends SqlStatement {
	private final List<String> columns;
	private final boolean count;
	private final LinkedHashMap<String, Boolean> orderBy;
	/** The query that the source runs for the statement (TableWrapperLayer). */
	Settings scope;
	/** The expressions of the select list by label, which the columns list under it (EvalScope); and the table's columns. */
	final java.util.LinkedHashMap<String, ParamEntry> expressions = new java.util.LinkedHashMap<String, ParamEntry>();
	ColumnSetBuilder columnSet;

	public SelectStatement(SortOption table, List<String> columns, boolean count, FilterExpr where, LinkedHashMap<String, Boolean> orderBy,
			int limit, int offset, LinkedHashMap<String, String> criteria) {
		super(table, false, criteria, where, limit, offset);
		this.columns = columns;
		this.count = count;
		this.orderBy = orderBy;
	}

	/** An empty SELECT whose select list and trailing clauses the parser fills. */
	public SelectStatement(ProviderConfig config) {
		this(null, new java.util.ArrayList<String>(), false, null, new LinkedHashMap<String, Boolean>(), -1, 0, new LinkedHashMap<String, String>());
	}

	/** The select list, then the ORDER BY columns, as column selections; only those of the select list are shown. */
	public ColumnList<ColumnSelection> getSelection() {
		ColumnList<ColumnSelection> selection = new ColumnList<ColumnSelection>();
		columns.forEach(column -> selection.add(new ColumnSelection(new ColumnName(column), null, false, true)));
		orderBy.forEach((column, descending) -> selection.add(new ColumnSelection(new ColumnName(column), null, descending, false)));
		return selection;
	}

	/** The FROM item and GROUP BY of a select list: this grammar has neither. */
	public ColumnRef getFromItem() {
		return null;
	}

	public ColumnRef getGroupItem() {
		return null;
	}

	/** The select list: a WildcardEntry for *, else a ColumnName for each column. */
	public ColumnList<RowData> getItems() {
		ColumnList<RowData> items = new ColumnList<RowData>();
		if (columns.isEmpty()) {
			items.add(new WildcardEntry());
		}
		columns.forEach(column -> items.add(new ColumnName(column)));
		return items;
	}

	@Override
	public ColumnList<RowData> getKeyColumns() {
		return getItems();
	}

	public List<String> getColumns() {
		return columns;
	}

	public java.util.LinkedHashMap<String, ParamEntry> getExpressions() {
		return expressions;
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

	public Settings getScope() {
		return scope;
	}

	public String getSourceName() {
		return getTableName();
	}

	public FilterExpr getFilter() {
		return getWhere();
	}
}
