/*
 * Parses and holds a statement made of a keyword, FROM table, an optional WHERE filter, then a
 * select list and trailing clauses. The constructor reads the table itself, then reuses
 * SelectStatement parsing for the columns, from item and group item, letting the dialect handle
 * the tail first. Visitors are only shown the table and the where clause.
 */
package WelneTo;

public class ParsedSelect extends QueryOption {

	private FilterExpr whereClause;
	protected ColumnList<ColumnSelection> columns = new ColumnList<ColumnSelection>();
	protected ColumnRef fromItem;
	protected ColumnRef groupItem;

	/**
	* Parses a statement of the form KEYWORD FROM table [WHERE ...].
	*/
	public ParsedSelect(Settings scanner, ProviderConfig dialect) throws ODataException {
		super(dialect);

		// Skips the leading keyword without checking what it is.
		scanner.skip();
		
		scanner.expect("FROM");
		parseFromClause(scanner);

		// The filter is parsed before the select list, so select list text has to follow the WHERE
		// part.
		whereClause = Settings.parseWhere(scanner, this);

		SelectStatement stmt = new SelectStatement(getConfig());
		Settings.parseSelectList(stmt, scanner);
		// The position is recorded so a dialect that consumed input can be detected below.
		int pos = scanner.getPosition();

		if (dialect != null) {
			dialect.handleSelect(scanner, stmt);
		}
		
		// parse the remaining clauses unless the dialect consumed them
		if (scanner.getPosition() == pos) {
			Settings.parseTrailingClauses(stmt, scanner);
		}
		

		columns = stmt.getSelection();
		fromItem = stmt.getFromItem();
		groupItem = stmt.getGroupItem();
		}
	
	public ParsedSelect(ProviderConfig dialect) {
		super(dialect);
	}

	@Override
	public Object clone() {
		ParsedSelect qo = new ParsedSelect(null);
		qo.copyFrom(this);
		return qo;
	}
	
	@Override
	protected void copyFrom(QueryOption qo) {
    	super.copyFrom(qo);
    	ParsedSelect sqo = (ParsedSelect)qo;
    	
    	// Each non-null part is replaced by its own clone(), so edits to a part of the copy don't
    	// reach the source's object; null parts stay null.
    	whereClause = (sqo.whereClause == null ? null : (FilterExpr)sqo.whereClause.clone());
    	columns = (sqo.columns == null ? null : (ColumnList<ColumnSelection>)sqo.columns.clone());
    	fromItem = (sqo.fromItem == null ? null : (ColumnRef)sqo.fromItem.clone());
    	groupItem = (sqo.groupItem == null ? null : (ColumnRef)sqo.groupItem.clone());
    }
	
	@Override
	public void accept(QueryVisitor visitor) throws Exception {
		if (table != null) {
			table.accept(visitor);
		}
		if (whereClause != null) {
			whereClause.accept(visitor);
		}
	}

	/**
	 * Gets the where clause of the statement.
	 */
	@Override
	public FilterExpr getWhereClause() {
		return whereClause;
	}

	/**
	 * Sets the where clause of the statement.
	 */
	@Override
	public void setWhereClause(FilterExpr whereClause) {
		this.whereClause = whereClause;
	}

	/**
	 * Adds a condition in the where clause of the statement.
	 */
	@Override
	public void addWhereClause(FilterExpr whereClause) {
		if (this.whereClause == null) {
			this.whereClause = whereClause;
		}
		else {
			// Repeated calls build a left-nested chain: adding A, then B, then C gives (A AND B)
			// AND C.
			this.whereClause = new AndExpr(this.whereClause, LogicalOperator.And, whereClause);
		}
	}

	public ColumnList<ColumnSelection> getColumns() {
		return columns;
	}

	public ColumnRef getFromItem() {
		return fromItem;
	}

	public ColumnRef getGroupItem() {
		return groupItem;
	}
	
	/**
	* Parses a FROM clause.
	* @param scanner The scanner positioned on the first word after the FROM word.
	*/
	private void parseFromClause(Settings scanner) throws ODataException {
		Token token = scanner.peek();
		
		// The token is only peeked, so the checks can report what came where a table name was
		// expected.
		if (token.isEnd()) {
			throw scanner.error(StringUtils.format("Expected table name but statement ended prematurely."));
		} else if (token.isKeyword("WHERE")) {
			throw scanner.error(StringUtils.format("Expected table name before WHERE keyword."));
		}
		
		SortOption tbl = Settings.parseTable(scanner, getConfig());
		tableName = tbl.getName();
		// Only the catalog, schema and name of the parsed table are kept, in a new SortOption.
		table = new SortOption(tbl.getCatalog(), tbl.getSchema(), tableName);
	}

}
