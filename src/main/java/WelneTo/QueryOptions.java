package WelneTo;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the OData query options of a SELECT on one table: $select, $filter, $orderby, the count mode, $expand of a
 * navigation, and the direct URL of a key lookup. A condition that $filter cannot say is left out of it (in an AND
 * the other side still goes, unless the AND is under a NOT); the engine evaluates the whole WHERE on the rows (QueryEvaluator).
 */
public class QueryOptions {
	public boolean supportsCount = true;
	public String navigationName;
	public String nestedExpandNavigationName;
	public ColumnSetBuilder columnSet;
	private LimitOption statement;
	private boolean supportsLike = true;
	private boolean navigation;
	/**
	 * Zero or less means no limit.
	 */
	private int maxFilterLength = -1;
	private String expandMode = "";
	private String tableName;
	// settings of the query that the options built here do not depend on
	private boolean useGmt, convertToGmt, supportsFormulas, expandEnabled;
	private String timeZone, tableKind, navigationKind, collectionFilterMode, rowLimit;
	private Object selectColumns, filterSpec, searchSpec, columns, feedOptions, feedSettings, entityBody;
	// within an odd number of NOTs, where an AND that leaves a side out would narrow the filter
	private boolean negated;

	public void setUseGmt(boolean useGmt) { this.useGmt = useGmt; }
	public void setConvertToGmt(boolean convertToGmt) { this.convertToGmt = convertToGmt; }
	public void setSupportsFormulas(boolean supportsFormulas) { this.supportsFormulas = supportsFormulas; }
	public void setExpandEnabled(boolean expandEnabled) { this.expandEnabled = expandEnabled; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public void setTableKind(String tableKind) { this.tableKind = tableKind; }
	public void setNavigationKind(String navigationKind) { this.navigationKind = navigationKind; }
	public void setCollectionFilterMode(String collectionFilterMode) { this.collectionFilterMode = collectionFilterMode; }
	public void setRowLimit(String rowLimit) { this.rowLimit = rowLimit; }
	public void setSelectColumns(Object selectColumns) { this.selectColumns = selectColumns; }
	public void setFilterSpec(Object filterSpec) { this.filterSpec = filterSpec; }
	public void setSearchSpec(Object searchSpec) { this.searchSpec = searchSpec; }
	public void setColumns(Object columns) { this.columns = columns; }
	public void setFeedOptions(Object feedOptions) { this.feedOptions = feedOptions; }
	public void setFeedSettings(Object feedSettings) { this.feedSettings = feedSettings; }
	public void setEntityBody(Object entityBody) { this.entityBody = entityBody; }

	public void setStatement(LimitOption statement) {
		this.statement = statement;
	}

	public void setColumnSet(ColumnSetBuilder columnSet) {
		this.columnSet = columnSet;
	}

	public void setSupportsLike(boolean supportsLike) {
		this.supportsLike = supportsLike;
	}

	public void setSupportsCount(boolean supportsCount) {
		this.supportsCount = supportsCount;
	}

	public void setMaxFilterLength(int maxFilterLength) {
		this.maxFilterLength = maxFilterLength;
	}

	public int getMaxFilterLength() {
		return maxFilterLength;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setNavigation(boolean navigation) {
		this.navigation = navigation;
	}

	public void setNavigationName(String navigationName) {
		this.navigationName = navigationName;
	}

	public void setExpandMode(String expandMode) {
		// Null becomes "", so getExpandMode never returns null.
		this.expandMode = StringUtils.defaultIfEmpty(expandMode, "");
	}

	public String getExpandMode() {
		return expandMode;
	}

	/** The OData names of the selected columns, the keys' included by the caller; "" for all columns or a navigation. */
	public String getSelect() throws ODataException {
		// Under a navigation, the columns go in $expand's $select instead.
		return navigation ? "" : selectList();
	}

	private String selectList() throws ODataException {
		Set<String> names = new LinkedHashSet<String>();
		for (String column : select().getColumns()) {
			String name = odataName(column);
			// A column of a complex property selects the whole property, once. For example,
			// address/city, address/street and id give address,id.
			names.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		}
		return String.join(",", names);
	}

	/** The $filter of the WHERE: what OData can say of it; "" for a navigation, whose options go with its $expand. */
	public String getFilter() throws ODataException {
		return navigation ? "" : filter();
	}

	private String filter() throws ODataException {
		// the columns of the WHERE must exist; then those that $filter may not name are left out of it
		FilterExpr where = statement.getWhere() == null || filter(statement.getWhere()) == null ? null
				: filterable(statement.getWhere(), StringUtils.defaultIfEmpty(tableName, statement.getTableName()), columnSet);
		String filter = where == null ? null : filter(where);
		// A filter longer than the limit is dropped entirely, e.g. 2500 characters with a limit of
		// 2000 gives "".
		return filter == null || maxFilterLength > 0 && filter.length() > maxFilterLength ? "" : filter;
	}

	/** Whether the whole WHERE goes to the service, so that its limit and count may go too. */
	public boolean isLimitApplicable() throws ODataException {
		// Sending a LIMIT or count with only part of the WHERE would cut or count rows that the
		// engine's own evaluation then drops.
		return statement.getWhere() == null || isPushable(statement.getWhere()) && !filter().isEmpty();
	}

	public String getOrderBy() throws ODataException {
		return navigation ? "" : orderBy();
	}

	private String orderBy() throws ODataException {
		StringBuilder orderBy = new StringBuilder();
		for (Map.Entry<String, Boolean> column : select().getOrderBy().entrySet()) {
			// Such a column can't be sent, and a partial order would sort differently, so no
			// $orderby is sent at all.
			if (isParentColumn(column.getKey())) {
				return "";
			}
			// A true value means descending.
			orderBy.append(orderBy.length() > 0 ? "," : "").append(odataName(column.getKey())).append(column.getValue() ? " desc" : "");
		}
		return orderBy.toString();
	}

	/** CountOnly when the service can count the rows of a SELECT COUNT(*), else "". */
	public String getCountMode() throws ODataException {
		// The count must cover only the rows that the whole WHERE keeps, so it needs
		// isLimitApplicable.
		return select().isCount() && supportsCount && isLimitApplicable() ? "CountOnly" : "";
	}

	public String getApply() {
		return "";
	}

	/** The navigation to expand when the table is read through its parent, with the query's options on it (on the nested navigation, if any). */
	public String getExpand() throws ODataException {
		if (!navigation || StringUtils.isEmpty(navigationName)) {
			return "";
		}
		// Built from the private methods, since the public ones give "" under a navigation. Empty
		// options are left out and the rest are joined by ';', e.g.
		// Lines($select=id,name;$orderby=name), or Lines($expand=Sub(...)) with a nested
		// navigation.
		String[] options = { "$select=" + selectList(), "$filter=" + filter(), "$orderby=" + orderBy() };
		StringBuilder expand = new StringBuilder();
		for (String option : options) {
			expand.append(option.endsWith("=") ? "" : (expand.length() > 0 ? ";" : "") + option);
		}
		String inner = expand.length() > 0 ? "(" + expand + ")" : "";
		return navigationName + (hasNestedExpand() ? "($expand=" + nestedExpandNavigationName + inner + ")" : inner);
	}

	public boolean hasNestedExpand() {
		return !StringUtils.isEmpty(nestedExpandNavigationName);
	}

	/** The URL of the one row that a WHERE on the table's single key column names, else "". */
	public String buildDirectUrl(String feedUrl, String entitySet, String tableHref) throws ODataException {
		if (!(statement.getWhere() instanceof EqualityExpr) || navigation || StringUtils.isEmpty(tableHref)) {
			return "";
		}
		EqualityExpr where = (EqualityExpr) statement.getWhere();
		ColumnInfo column = where.getColumnName() == null ? null : columnSet.findColumn(where.getColumnName());
		// A compound key never gets a direct URL, because the one key column must be the whole
		// key.
		int keys = 0;
		for (int i = 0; i < columnSet.size(); i++) {
			keys += columnSet.get(i).isKey() ? 1 : 0;
		}
		// Only column = literal qualifies, e.g. WHERE id = 5 gives tableHref + "(5)". literal
		// quotes text.
		if (column == null || !column.isKey() || keys != 1 || where.getOperator() != Operator.EQUAL || !(where.getRight() instanceof TypedValue)) {
			return "";
		}
		return tableHref + "(" + literal(column, where.getRight().getValue().asString(null)) + ")";
	}

	/** The condition without the comparisons on columns that $filter may not name (CriteriaFilteringVisitor); null if none is left. */
	static FilterExpr filterable(FilterExpr where, String table, ColumnSetBuilder columns) throws ODataException {
		java.util.Hashtable<String, ColumnSetBuilder> criteria = new java.util.Hashtable<String, ColumnSetBuilder>();
		// The visitor gets this table's columns under its normalized name.
		criteria.put(StringUtils.normalizeName(table), columns);
		try {
			return new CriteriaFilteringVisitor(criteria, new SortOption(null, null, table)).visitClause(ClauseType.CRITERIA, where);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** Whether OData can say the whole condition: comparisons of a column with a literal, and LIKE patterns it has functions for. */
	public static boolean isPushable(ColumnRef condition) {
		if (condition instanceof AndExpr) {
			return isPushable(((AndExpr) condition).getLeft()) && isPushable(((AndExpr) condition).getRight());
		}
		if (condition instanceof NotExpr) {
			return isPushable(((NotExpr) condition).getFirst());
		}
		// Anything other than AND or NOT must be a comparison; any other node type fails this
		// cast.
		EqualityExpr comparison = (EqualityExpr) condition;
		return comparison.getLeft() instanceof ColumnName && comparison.getRight() instanceof TypedValue
				&& (comparison.getOperator() != Operator.LIKE && comparison.getOperator() != Operator.NOT_LIKE || likeFunction(comparison) != null);
	}

	private String filter(ColumnRef condition) throws ODataException {
		if (condition instanceof AndExpr) {
			AndExpr and = (AndExpr) condition;
			String left = filter(and.getLeft());
			String right = filter(and.getRight());
			if (and.getOperator() == LogicalOperator.And) {
				// Under a NOT, an AND missing a side is dropped whole, because not (a) alone would
				// exclude rows that not (a and b) keeps.
				return negated && (left == null || right == null) ? null : left == null ? right : right == null ? left : left + " and " + right;
			}
			// An OR needs both sides, since one side alone would narrow the filter.
			return left == null || right == null ? null : "(" + left + " or " + right + ")";
		}
		if (condition instanceof NotExpr) {
			// Flipped for the NOT's inside and flipped back afterwards, so siblings see the outer
			// state.
			negated = !negated;
			String inner = filter(((NotExpr) condition).getFirst());
			negated = !negated;
			return inner == null ? null : "not (" + inner + ")";
		}
		EqualityExpr comparison = (EqualityExpr) condition;
		if (!isPushable(comparison) || isParentColumn(((ColumnName) comparison.getLeft()).getName())) {
			return null;
		}
		ColumnInfo column = column(((ColumnName) comparison.getLeft()).getName());
		String name = odataName(column.getName());
		String value = comparison.getRight().getValue().asString(null);
		if (comparison.getOperator() == Operator.LIKE || comparison.getOperator() == Operator.NOT_LIKE) {
			if (!supportsLike) {
				return null;
			}
			// The pattern's end % signs are stripped, so name LIKE 'ab%' gives
			// startswith(name,'ab').
			String function = likeFunction(comparison) + "(" + name + "," + literal(column, value.replace("%", "")) + ")";
			return comparison.getOperator() == Operator.LIKE ? function : "not " + function;
		}
		String[] operators = { "eq", "ne", "lt", "le", "gt", "ge" };
		// Indexed by the Operator's ordinal, so its first six constants must be these comparisons
		// in this order. A null value gives eq null.
		return name + " " + operators[comparison.getOperator().ordinal()] + " " + (value == null ? "null" : literal(column, value));
	}

	/** The OData function of a LIKE pattern: %x% contains, x% startswith, %x endswith; null for other patterns. */
	private static String likeFunction(EqualityExpr like) {
		String pattern = like.getRight().getValue().asString(null);
		// A null pattern becomes "_" so the check below rejects it. A pattern of only % signs has
		// no function.
		String inner = pattern == null ? "_" : pattern.replaceAll("^%|%$", "");
		if (inner.isEmpty() || inner.contains("%") || inner.contains("_")) {
			return null;
		}
		// A pattern with no % at either end gets none, and so does one with % or _ inside: a%b
		// gives null.
		return pattern.startsWith("%") ? (pattern.endsWith("%") ? "contains" : "endswith") : pattern.endsWith("%") ? "startswith" : null;
	}

	/** A value as an OData literal of the column's type: numbers, booleans, GUIDs and dates as they are, text quoted. */
	private static String literal(ColumnInfo column, String value) {
		String type = StringUtils.defaultIfEmpty(column.getProperty("other:internaldatatype"), "Edm.String");
		// Formatted for OData version 4.
		return ValueFormatter.formatValue(type, value, 4, "", false, null, null, null, null, false);
	}

	private ColumnInfo column(String name) throws ODataException {
		return columnSet.getColumn(name, StringUtils.defaultIfEmpty(tableName, statement.getTableName()));
	}

	/** A navigation view's column of the parent (customers_displayName), which the options of the expanded navigation can't name. */
	private boolean isParentColumn(String name) throws ODataException {
		return "NAVIGATIONPARENTCOLUMN".equals(column(name).getProperty("other:odatacolumntype"));
	}

	/** The OData path of a column: its property, or complex.property for a column of a complex property. */
	private String odataName(String name) throws ODataException {
		// For example, address.city becomes address/city.
		return column(name).getInternalName().replace('.', '/');
	}

	private SelectStatement select() {
		// The SELECT parts need statement to be a SelectStatement; any other statement fails this
		// cast.
		return (SelectStatement) statement;
	}
}
