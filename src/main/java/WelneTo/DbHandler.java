/*
 * Collects the parts of one SQL statement through its apply and set methods, then writes that
 * statement as text in a Dialect, by default one that puts names in double quotes and allows
 * LIMIT. renderDefault decides which kind of statement to write from the parts that are set, in
 * this order: a stored DDL command, column definitions, insert rows, SET pairs, and otherwise a
 * SELECT. Parts stay in the fields until another call replaces them, so every part set so far
 * affects the next render. The render helpers call each other recursively: conditions, column
 * names and literals are all written through renderColumn.
 */
package WelneTo;

import java.util.HashMap;
import java.util.Map;

/**
 * The renderer behind a DatabaseConnection: it holds the parts of one statement (a SELECT's table, columns, WHERE, GROUP BY
 * and HAVING, ORDER BY, LIMIT and OFFSET; an INSERT's rows; an UPDATE's SET pairs; or a CREATE, DROP or ALTER TABLE
 * command) and writes it in the connection's dialect (SQLite's by default: "quoted" names, LIMIT and OFFSET).
 */
class DbHandler {
	/**
	 * Maps a database name to its connection; the static block below registers only SQLITE.
	 */
	static final Map<String, DatabaseConnection> REGISTRY = new HashMap<String, DatabaseConnection>();

	static {
		REGISTRY.put("SQLITE", new SqliteDatabase(DriverRegistry.defaultConfig));
	}

	private Dialect dialect = new Dialect("\"", "\"", true);
	private SortOption table;
	private ColumnList<RowData> columns;
	private ColumnList<RowData> groupBy;
	private ColumnList<RowResult> rows;
	private ColumnList<ColumnDefinition> definitions;
	private ColumnList<ColumnSelection> order;
	/**
	 * Never null, unlike the other lists, so a non-empty check alone chooses UPDATE in
	 * renderDefault.
	 */
	private final ColumnList<ColumnRef[]> pairs = new ColumnList<ColumnRef[]>();
	private FilterExpr where;
	private FilterExpr having;
	/**
	 * -1 means no row limit; renderDefault writes LIMIT only for a limit of 0 or more, or for a
	 * positive offset.
	 */
	private int limit = -1;
	private int offset;
	private QueryOption command;

	DbHandler(DatabaseConnection connection) {
	}

	void setRowResults(ColumnList<RowResult> rows) {
		this.rows = rows;
	}

	/** A DDL command (CreateTableCommand, DropTableCommand, AlterTableCommand), else the table of the option. */
	void applyQueryOption(QueryOption option) {
		// Only a CreateTableCommand or one of its subclasses becomes the command, and
		// renderDefault then renders nothing but that command; for any option, the table and WHERE
		// are still taken from it.
		if (option instanceof CreateTableCommand) {
			command = option;
		}
		table = option.getTable();
		where = option.getWhereClause();
	}

	void applyCreateTable(CreateTableCommand option) {
		applyQueryOption(option);
	}

	void applyGroupOption(GroupOption group) {
		having = group.having;
	}

	/** A parsed statement: its table, WHERE, LIMIT and OFFSET, and a SELECT's columns and ORDER BY. */
	void applyLimitOption(LimitOption statement) {
		table = statement.getTable();
		where = statement.getWhere();
		limit = statement.getLimit();
		offset = statement.getOffset();
		if (statement instanceof SelectStatement) {
			SelectStatement select = (SelectStatement) statement;
			columns = new ColumnList<RowData>();
			select.getColumns().forEach(c -> columns.add(new ColumnName(c)));
			order = new ColumnList<ColumnSelection>();
			// Only the selection items whose isVisible() is false go into ORDER BY.
			select.getSelection().stream().filter(s -> !s.isVisible()).forEach(order::add);
		}
	}

	void applyColumnPair(ColumnRef column, ColumnRef value) {
		pairs.add(new ColumnRef[] { column, value });
	}

	void applyFilter(FilterExpr expr) {
		where = expr;
	}

	void setRowHandler(ColumnList<RowData> columns) {
		this.columns = columns;
	}

	void setRowFilter(ColumnList<RowData> groupBy) {
		this.groupBy = groupBy;
	}

	void setColumnDefinitions(ColumnList<ColumnDefinition> definitions) {
		this.definitions = definitions;
	}

	void applySortOption(SortOption table) {
		this.table = table;
	}

	void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	Dialect getDialect() {
		return dialect;
	}

	String renderRows(ColumnList<RowData> names) {
		StringBuilder sb = new StringBuilder();
		// A WildcardEntry becomes * and every other name is quoted; for example, a and b give "a",
		// "b", and an empty list gives *.
		names.forEach(r -> sb.append(sb.length() > 0 ? ", " : "").append(r instanceof WildcardEntry ? "*" : dialect.quoteIdentifier(r.getName())));
		return sb.length() == 0 ? "*" : sb.toString();
	}

	String renderFilter(FilterExpr expr) {
		if (expr instanceof AndExpr) {
			AndExpr and = (AndExpr) expr;
			// A binary condition such as a AND b is written as ("a" AND "b"), with the operator's
			// enum name in upper case; nested conditions recurse through renderColumn.
			return "(" + renderColumn(and.getLeft()) + " " + and.getOperator().name().toUpperCase() + " " + renderColumn(and.getRight()) + ")";
		}
		if (expr instanceof NotExpr) {
			return "NOT " + renderColumn(((NotExpr) expr).getFirst());
		}
		// Any condition that is not an AndExpr or a NotExpr must be an EqualityExpr, because the
		// cast throws otherwise.
		EqualityExpr comparison = (EqualityExpr) expr;
		ValueWrapper right = comparison.getRight().getValue();
		// A NULL right side becomes IS NULL for EQUAL and IS NOT NULL for any other operator,
		// since SQL does not match NULL with = or <>.
		if (right != null && right.getType() == ValueType.NULL) {
			return renderColumn(comparison.getLeft()) + (comparison.getOperator() == Operator.EQUAL ? " IS NULL" : " IS NOT NULL");
		}
		return renderColumn(comparison.getLeft()) + " " + comparison.getOperator().getText() + " " + renderColumn(comparison.getRight());
	}

	/** A column name, a literal or a condition. */
	String renderColumn(ColumnRef term) {
		if (term instanceof FilterExpr) {
			return renderFilter((FilterExpr) term);
		}
		// A RowData is a column and is written as a quoted name; any other term is written as a
		// literal.
		return term instanceof RowData ? dialect.quoteIdentifier(((RowData) term).getName()) : renderValue(term.getValue());
	}

	String renderSortOption(SortOption table) {
		return (table.getSchema() == null ? "" : dialect.quoteIdentifier(table.getSchema()) + ".") + dialect.quoteIdentifier(table.getName());
	}

	String renderExpr(ColumnRef expr) {
		return renderColumn(expr);
	}

	String renderValue(ValueWrapper value) {
		if (value == null || value.getType() == ValueType.NULL) {
			return "NULL";
		}
		String text = value.asString(null);
		// Single quotes inside a string are doubled before formatting, so O'Brien becomes
		// 'O''Brien'; other types are written as their text without quotes.
		return value.getType() == ValueType.STRING ? String.format(dialect.getStringLiteralFormat(), text.replace("'", "''")) : text;
	}

	/** ORDER BY items: column [DESC], ... */
	String renderSelection(ColumnList<ColumnSelection> selection) {
		StringBuilder sb = new StringBuilder();
		selection.forEach(s -> sb.append(sb.length() > 0 ? ", " : "").append(renderColumn(s.getExpression())).append(s.isDescending() ? " DESC" : ""));
		return sb.toString();
	}

	String renderColumns(ColumnList<ColumnRef> terms) {
		StringBuilder sb = new StringBuilder();
		terms.forEach(t -> sb.append(sb.length() > 0 ? ", " : "").append(renderColumn(t)));
		return sb.toString();
	}

	/** The statement that the parts make. */
	String renderDefault() {
		if (command != null) {
			return renderQueryOption(command);
		}
		String name = renderSortOption(table);
		if (definitions != null) {
			return "CREATE TABLE " + name + " (" + renderDefinitions(definitions, table.getName()) + ")";
		}
		if (rows != null) {
			StringBuilder sb = new StringBuilder("INSERT INTO " + name + " (" + renderRows(columns) + ") VALUES ");
			// The header ends in "VALUES ", so the first row gets "(" and each later row, which
			// follows a ')', gets ", (". Two rows therefore give (1, 2), (3, 4).
			rows.forEach(r -> sb.append(sb.charAt(sb.length() - 1) == ')' ? ", (" : "(").append(renderColumns(r)).append(")"));
			return sb.toString();
		}
		String filter = where == null ? "" : " WHERE " + renderFilter(where);
		if (!pairs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			pairs.forEach(p -> sb.append(sb.length() > 0 ? ", " : "").append(renderColumn(p[0])).append(" = ").append(renderColumn(p[1])));
			return "UPDATE " + name + " SET " + sb + filter;
		}
		StringBuilder sql = new StringBuilder("SELECT " + (columns == null ? "*" : renderRows(columns)) + " FROM " + name + filter);
		if (groupBy != null && !groupBy.isEmpty()) {
			sql.append(" GROUP BY ").append(renderRows(groupBy)).append(having == null ? "" : " HAVING " + renderFilter(having));
		}
		if (order != null && !order.isEmpty()) {
			sql.append(" ORDER BY ").append(renderSelection(order));
		}
		// An offset with no limit gives LIMIT -1 OFFSET n, which SQLite reads as having no upper
		// bound.
		if (dialect.hasLimitClause() && (limit >= 0 || offset > 0)) {
			sql.append(" LIMIT ").append(limit).append(offset > 0 ? " OFFSET " + offset : "");
		}
		return sql.toString();
	}

	/** A DDL command; another option reads its table. */
	String renderQueryOption(QueryOption option) {
		String name = renderSortOption(option.getTable());
		if (option instanceof AlterTableCommand) {
			return renderAlter(name, ((AlterTableCommand) option).change);
		}
		if (option instanceof DropTableCommand) {
			return "DROP TABLE IF EXISTS " + name;
		}
		if (option instanceof CreateTableCommand) {
			return "CREATE TABLE " + name + " (" + renderDefinitions(((CreateTableCommand) option).columns, option.getTable().getName()) + ")";
		}
		// An option that is not a DDL command becomes a plain SELECT * over its table and its own
		// WHERE.
		return "SELECT * FROM " + name + (option.getWhereClause() == null ? "" : " WHERE " + renderFilter(option.getWhereClause()));
	}

	/**
	 * Each change as its own statement, joined by "; ". SQLite has no ALTER COLUMN: a new type is a new column that takes the
	 * values and then the name of the old one.
	 */
	private String renderAlter(String tableName, Object change) {
		// The list of changes must hold at least one column, because sb.substring(2) strips the
		// leading "; " of the first change.
		String alter = "ALTER TABLE " + tableName + " ";
		StringBuilder sb = new StringBuilder();
		if (change instanceof RenameColumnSpec) {
			RenameColumnSpec rename = (RenameColumnSpec) change;
			return alter + "RENAME COLUMN " + dialect.quoteIdentifier(rename.from.getName()) + " TO " + dialect.quoteIdentifier(rename.to.getName());
		}
		if (change instanceof AddColumnsSpec) {
			((AddColumnsSpec) change).columns.forEach(c -> sb.append("; ").append(alter).append("ADD COLUMN ").append(renderDefinition(c)));
		} else if (change instanceof DropColumnSpec) {
			((DropColumnSpec) change).columns.forEach(c -> sb.append("; ").append(alter).append("DROP COLUMN ").append(dialect.quoteIdentifier(c.name)));
		} else {
			for (ColumnDefinition c : ((ChangeColumnSpec) change).columns) {
				String column = dialect.quoteIdentifier(c.name);
				// For example, price as DECIMAL(10,2) gives: ADD COLUMN "price_cdata_tmp_"
				// DECIMAL(10,2); UPDATE t SET "price_cdata_tmp_" = "price"; DROP COLUMN "price";
				// then RENAME COLUMN "price_cdata_tmp_" TO "price".
				String temp = dialect.quoteIdentifier(c.name + "_cdata_tmp_");
				// Cuts the quoted name from the front of the full definition, leaving only the
				// type, the size and NOT NULL for the temporary column.
				String definition = renderDefinition(c).substring(column.length());
				sb.append("; ").append(alter).append("ADD COLUMN ").append(temp).append(definition).append("; UPDATE ").append(tableName).append(" SET ").append(temp)
						.append(" = ").append(column).append("; ").append(alter).append("DROP COLUMN ").append(column).append("; ").append(alter)
						.append("RENAME COLUMN ").append(temp).append(" TO ").append(column);
			}
		}
		return sb.substring(2);
	}

	/** The columns, then the constraint of the key columns (PrimaryKeyClause), if any. */
	private String renderDefinitions(ColumnList<ColumnDefinition> definitions, String tableName) {
		StringBuilder sb = new StringBuilder();
		for (ColumnDefinition c : definitions) {
			sb.append(sb.length() > 0 ? ", " : "").append(renderDefinition(c));
		}
		// The key clause is built from the same definitions, and a null result means no column is
		// a key.
		PrimaryKeyClause key = new PrimaryKeyClause(dialect);
		key.setTableName(new ProcedureName(tableName));
		try {
			String constraint = key.build(definitions);
			return sb + (constraint == null ? "" : ", " + constraint);
		} catch (Exception e) {
			// Wrapped in an unchecked exception because this method declares none.
			throw new IllegalStateException(e);
		}
	}

	/** name TYPE[(size[,scale])][ NOT NULL]; a size of 0 or less is left out. */
	private String renderDefinition(ColumnDefinition c) {
		// The size is read as a number, with 0 when it cannot be read; for example, size 10 and
		// scale 2 give (10,2), while size 0 gives no parentheses. The scale is used only when a
		// size is written.
		String size = StringUtils.toInt(c.size, 0) > 0 ? "(" + c.size + (c.scale == null ? "" : "," + c.scale) + ")" : "";
		return dialect.quoteIdentifier(c.name) + (c.hasType ? " " + c.typeName + size : "") + (c.nullable ? "" : " NOT NULL");
	}

	String[] getOptions() {
		// Names the paging method the dialect needs: LIMIT when the SELECT can end in it, ROWNUM
		// otherwise.
		return new String[] { dialect.hasLimitClause() ? "LIMIT" : "ROWNUM" };
	}
}
