/*
 * Turns SQL text into a token list, then into a SqlStatement or SelectStatement by recursive
 * descent, and carries the SQL and its statement together for the engine. fromSql tokenizes with
 * one regular expression, parses on a temporary instance whose tokens and position form the shared
 * cursor, and returns a fresh instance holding only the SQL and the statement. Conditions are read
 * by or, and and not in rising precedence, and value expressions by sum, product and operand. The
 * column = value pairs ANDed at the top of a WHERE, or given to EXEC, are copied into a criteria
 * map. Other statement classes drive the same cursor through the public peek, skip, expect and
 * error methods and the static parse helpers, while depth lets a subquery inside IN ( ) stop at
 * its closing parenthesis.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL query and its parsed statement. The SQL front end: SELECT * | COUNT(*) | column, ... FROM
 * [catalog.][schema.]table [WHERE condition] [ORDER BY column [ASC|DESC], ...] [LIMIT n [OFFSET m]] [RETURNING KEYS], where a
 * condition joins comparisons (= <> != < <= > >=, [NOT] LIKE, [NOT] IN (...), IS [NOT] NULL) with AND, OR, NOT and
 * parentheses; INSERT, UPDATE and DELETE of a table with literal values; and EXEC procedure with name = value
 * parameters. A name may be quoted with [ ] or " ".
 */
public class Settings {
	/**
	 * Each match is one token after optional whitespace: a [ ] or " " quoted name, a ' ' string
	 * with '' for a quote, a name that may go on with #, @, $, : or -, an optionally negative
	 * number, a two-character comparison, or else any single non-space character, so || arrives as
	 * two | tokens.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\[[^\\]]*\\]|\"[^\"]*\"|'(?:[^']|'')*'|[A-Za-z_#@$][\\w#@$:\\-]*|-?\\d+(?:\\.\\d+)?|<>|<=|>=|!=|\\S)");
	private final String sql;
	private final SqlStatement statement;
	/**
	 * Set only on the temporary instance that fromSql parses with; together with position it is
	 * the cursor that every reading method advances.
	 */
	private List<String> tokens;
	private int position;
	/** How deep the subquery being read stands in parentheses. */
	private int depth;

	private Settings(String sql, SqlStatement statement) {
		this.sql = sql;
		this.statement = statement;
	}

	/** A query of a statement built by the engine. */
	public Settings(SqlStatement statement) {
		this(null, statement);
	}

	public String getSql() {
		return sql;
	}

	public SqlStatement getStatement() {
		return statement;
	}

	public LimitOption getLimitOption() {
		return statement;
	}

	public SqlStatement getValue() {
		return statement;
	}

	/** The table of the statement. */
	public SortOption getSource() {
		return statement.getTable();
	}

	/** Whether the statement runs a procedure (EXEC). */
	public boolean isProcedureCall() {
		return statement.isProcedure();
	}

	/** The parameters of an EXEC with their values, NULL for a NULL literal. */
	public ParamListSource getParamListSource() {
		// A fresh list is built on each call from the statement's criteria; a null value becomes a
		// NULL-typed value and every other value is typed STRING, whatever literal it came from.
		return () -> {
			ParamList<ParamEntry> params = new ParamList<ParamEntry>();
			statement.getCriteria().forEach((name, value) -> params.add(new ParamValue(name, new TypedValue(value == null ? ValueType.NULL : ValueType.STRING, value))));
			return params;
		};
	}

	/** The same query with another statement, e.g. the part of it that the service answers. */
	public Settings withStatement(SqlStatement statement) {
		return new Settings(sql, statement);
	}

	/** A statement for another database (the replication cache): its SQL as it is, which the front end does not read. */
	public static Settings ofSql(String sql) {
		return new Settings(sql, null);
	}

	public static Settings create(String sql) throws ODataException {
		return fromSql(sql);
	}

	public static Settings fromSql(String sql) throws ODataException {
		// Parsing runs on this throwaway instance, which owns the tokens and position; the
		// Settings returned holds only the SQL and the statement, with no tokens.
		Settings parser = new Settings(sql, null);
		parser.tokens = tokenize(sql);
		return new Settings(sql, parser.parse());
	}

	public StatementType getStatementType() {
		return statement.getStatementType();
	}

	private SqlStatement parse() throws ODataException {
		if (accept("INSERT") || accept("UPDATE") || accept("DELETE")) {
			// The keyword just accepted, upper-cased, names the StatementType, so insert and
			// Insert both work.
			return modify(StatementType.valueOf(tokens.get(position - 1).toUpperCase()));
		}
		if (accept("CREATE")) {
			// CREATE SCHEMA [IF NOT EXISTS] name: a DDL statement, which goes to the service as it is
			position--;
			String schema = new CreateSchemaStatement(this, null).getSchemaName();
			end();
			return new SqlStatement(new SortOption(null, null, schema), StatementType.CREATE, new ArrayList<LinkedHashMap<String, String>>(), null, new LinkedHashMap<String, String>());
		}
		if (accept("ALTER")) {
			// ALTER TABLE table ...: the rest of the statement goes to the service as it is
			expect("TABLE");
			// Only ALTER TABLE and the table name are read here; no end() follows, so the tokens
			// after the name are left unread.
			return new SqlStatement(table(), StatementType.ALTER, new ArrayList<LinkedHashMap<String, String>>(), null, new LinkedHashMap<String, String>());
		}
		// EXEC has no select list and no FROM: the procedure name is read by table() below.
		boolean procedure = accept("EXEC") || accept("EXECUTE");
		List<String> columns = new ArrayList<String>();
		LinkedHashMap<String, ParamEntry> expressions = new LinkedHashMap<String, ParamEntry>();
		boolean count = false;
		if (!procedure) {
			if (!accept("SELECT")) {
				throw unsupported();
			}
			// COUNT(*) is the only aggregate form; count is set and columns stays empty, as it
			// does for *.
			if (accept("COUNT")) {
				expect("(");
				expect("*");
				expect(")");
				count = true;
			} else if (!accept("*")) {
				do {
					item(columns, expressions);
				} while (accept(","));
			}
			expect("FROM");
		}
		// Nothing after FROM, or after EXEC, is reported as unsupported rather than as an
		// unexpected token.
		if (position >= tokens.size()) {
			throw unsupported();
		}
		SortOption table = table();
		LinkedHashMap<String, String> criteria = new LinkedHashMap<String, String>();
		if (procedure) {
			// Reads name = literal pairs up to the end or a semicolon, dropping one leading @,
			// with commas allowed but not required: EXEC GetOrders @Id = 7, @Kind = 'x' gives
			// criteria Id and Kind.
			while (position < tokens.size() && !peek(";")) {
				String param = name().replaceFirst("^@", "");
				expect("=");
				criteria.put(param, literal().getValue().asString(null));
				accept(",");
			}
			end();
			return new SqlStatement(table, true, criteria, null, -1, 0);
		}
		// The WHERE tree is kept whole for evaluation, while collectCriteria copies out only the
		// equalities ANDed at its top.
		FilterExpr where = accept("WHERE") ? or() : null;
		collectCriteria(where, criteria);
		LinkedHashMap<String, Boolean> orderBy = new LinkedHashMap<String, Boolean>();
		if (accept("ORDER")) {
			expect("BY");
			do {
				String column = name();
				// ASC is optional and DESC wins when present; naming the same column again
				// replaces its direction but keeps its first place in the map.
				boolean descending = accept("DESC");
				if (!descending) {
					accept("ASC");
				}
				orderBy.put(column, descending);
			} while (accept(","));
		}
		// number() takes digits only, so LIMIT and OFFSET must be non-negative integers; -1 and 0
		// stand for their absence.
		int limit = accept("LIMIT") ? number() : -1;
		int offset = accept("OFFSET") ? number() : 0;
		// RETURNING KEYS: the rows last inserted into the table (InsertedRowQuery)
		boolean keys = accept("RETURNING");
		if (keys) {
			expect("KEYS");
		}
		end();
		SelectStatement select = new SelectStatement(table, columns, count, where, orderBy, limit, offset, criteria);
		select.setReturningKeys(keys);
		select.expressions.putAll(expressions);
		return select;
	}

	/** An item of a select list: a column; or an expression [AS label], a comparison shown as true or false (ReferenceWrapper). */
	private void item(List<String> columns, LinkedHashMap<String, ParamEntry> expressions) throws ODataException {
		// The item is read as a full arithmetic expression first; a bare column with no comparison
		// and no AS goes straight into columns, and anything else becomes a labelled expression.
		ColumnRef term = sum();
		Operator op = position < tokens.size() ? Operator.of(tokens.get(position)) : null;
		if (term instanceof ColumnName && op == null && !peek("AS")) {
			columns.add(((ColumnName) term).getName());
			return;
		}
		if (op != null) {
			position++;
			term = new EqualityExpr(term, op, sum());
		}
		String label = accept("AS") ? name() : null;
		ExpressionColumn expression = term instanceof ExpressionColumn ? (ExpressionColumn) term : new ExpressionColumn("EXPR", params(term));
		// An unlabelled comparison is named after its place, so with two entries already in
		// columns it gets EXPR3; a label on any other expression is copied onto a new
		// ExpressionColumn with the same name and parameters.
		ParamEntry item = term instanceof EqualityExpr ? new ReferenceWrapper(label == null ? "EXPR" + (columns.size() + 1) : label, (EqualityExpr) term)
				: label != null ? new ExpressionColumn(expression.getName(), label, expression.getParams()) : expression;
		// The label also goes into columns so the select list keeps its order, while expressions
		// maps that label to the item itself.
		columns.add(item.getLabel());
		expressions.put(item.getLabel(), item);
	}

	/** An expression: terms joined by + - || (the weakest), * /, function calls NAME(argument, ...) and parentheses. */
	private ColumnRef sum() throws ODataException {
		ColumnRef left = product();
		// Left-associative: a - b + c builds ((a - b) + c), each step an EXPR whose first
		// parameter is the operator as a STRING value.
		for (String op; (op = accept("+") ? "+" : accept("-") ? "-" : accept("|") ? "||" : null) != null;) {
			if (op.equals("||")) {
				// The tokenizer splits || into two | tokens, so the second must follow at once; a
				// lone | fails here.
				expect("|");
			}
			left = new ExpressionColumn("EXPR", params(new TypedValue(ValueType.STRING, op), left, product()));
		}
		return left;
	}

	private ColumnRef product() throws ODataException {
		ColumnRef left = operand();
		for (String op; (op = accept("*") ? "*" : accept("/") ? "/" : null) != null;) {
			left = new ExpressionColumn("EXPR", params(new TypedValue(ValueType.STRING, op), left, operand()));
		}
		return left;
	}

	private ColumnRef operand() throws ODataException {
		if (accept("(")) {
			ColumnRef inner = sum();
			expect(")");
			return inner;
		}
		// A call is a plain identifier directly followed by (; quoted names and names with # @ $
		// are never taken as functions. UPPER(name) gives an ExpressionColumn named UPPER with one
		// argument, NOW() one with none.
		if (position + 1 < tokens.size() && tokens.get(position + 1).equals("(") && tokens.get(position).matches("[A-Za-z_]\\w*")) {
			String function = tokens.get(position).toUpperCase();
			position += 2;
			ParamList<ColumnRef> args = params();
			if (!accept(")")) {
				do {
					args.add(sum());
				} while (accept(","));
				expect(")");
			}
			return new ExpressionColumn(function, args);
		}
		return term();
	}

	private static ParamList<ColumnRef> params(ColumnRef... terms) {
		ParamList<ColumnRef> params = new ParamList<ColumnRef>();
		params.addAll(java.util.Arrays.asList(terms));
		return params;
	}

	/** INSERT INTO table (column, ...) VALUES (value, ...), ... or INSERT INTO table [(column, ...)] SELECT ...; UPDATE table SET column = value, ... [WHERE ...]; DELETE FROM table [WHERE ...]. */
	private SqlStatement modify(StatementType type) throws ODataException {
		if (type == StatementType.DELETE) {
			// Steps back onto DELETE so that ParsedSelect, handed this scanner, starts at the
			// keyword; the table and WHERE of the DELETE come from it.
			position--;
			ParsedSelect delete = new ParsedSelect(this, null);
			LinkedHashMap<String, String> criteria = new LinkedHashMap<String, String>();
			collectCriteria(delete.getWhereClause(), criteria);
			return new SqlStatement(delete.getTable(), type, new ArrayList<LinkedHashMap<String, String>>(), delete.getWhereClause(), criteria);
		}
		if (type != StatementType.UPDATE) {
			expect(type == StatementType.INSERT ? "INTO" : "FROM");
		}
		SortOption table = table();
		List<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		ColumnList<ColumnRef[]> literals = new ColumnList<ColumnRef[]>();
		if (type == StatementType.INSERT) {
			List<String> columns = new ArrayList<String>();
			// The parenthesized column list is required unless SELECT follows straight after the
			// table.
			if (!peek("SELECT")) {
				expect("(");
				do {
					columns.add(name());
				} while (accept(","));
				expect(")");
			}
			if (peek("SELECT")) {
				SqlStatement insert = new SqlStatement(table, type, rows, null, new LinkedHashMap<String, String>());
				// The nested parse reads the SELECT to the end of the input and runs end() itself,
				// so no end() follows here.
				insert.source = (SelectStatement) parse();
				insert.columns = columns;
				return insert;
			}
			expect("VALUES");
			do {
				LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
				// Each row must give exactly one literal per listed column, or expect fails; the
				// typed cells go to literals and their text to rows, in the same order.
				TypedValue[] cells = new TypedValue[columns.size()];
				expect("(");
				for (int c = 0; c < columns.size(); c++) {
					if (c > 0) {
						expect(",");
					}
					cells[c] = literal();
					row.put(columns.get(c), cells[c].getValue().asString(null));
				}
				expect(")");
				rows.add(row);
				literals.add(cells);
			} while (accept(","));
		} else if (type == StatementType.UPDATE) {
			expect("SET");
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			do {
				String column = name();
				expect("=");
				row.put(column, literal().getValue().asString(null));
			} while (accept(","));
			rows.add(row);
		}
		// INSERT takes no WHERE; for UPDATE the SET pairs form the single row and the WHERE is
		// read as in a SELECT.
		FilterExpr where = type != StatementType.INSERT && accept("WHERE") ? or() : null;
		LinkedHashMap<String, String> criteria = new LinkedHashMap<String, String>();
		collectCriteria(where, criteria);
		end();
		SqlStatement statement = new SqlStatement(table, type, rows, where, criteria);
		statement.literals = literals;
		return statement;
	}

	private SortOption table() throws ODataException {
		List<String> names = new ArrayList<String>();
		names.add(name());
		while (accept(".")) {
			names.add(name());
		}
		int n = names.size();
		// The last name is the table, the one before it the schema, the one before that the
		// catalog: dbo.Orders gives (null, dbo, Orders).
		return new SortOption(n > 2 ? names.get(n - 3) : null, n > 1 ? names.get(n - 2) : null, names.get(n - 1));
	}

	/**
	 * Both loops here and in and() build left-deep AndExpr trees, so a OR b OR c becomes ((a OR b)
	 * OR c).
	 */
	private FilterExpr or() throws ODataException {
		FilterExpr left = and();
		while (accept("OR")) {
			left = new AndExpr(left, LogicalOperator.Or, and());
		}
		return left;
	}

	private FilterExpr and() throws ODataException {
		FilterExpr left = not();
		while (accept("AND")) {
			left = new AndExpr(left, LogicalOperator.And, not());
		}
		return left;
	}

	private FilterExpr not() throws ODataException {
		if (accept("NOT")) {
			return new NotExpr(not());
		}
		// A ( at the start of a condition opens a grouped condition, read back through or().
		if (accept("(")) {
			FilterExpr inner = or();
			expect(")");
			return inner;
		}
		ColumnRef left = sum();
		if (accept("IS")) {
			boolean negated = accept("NOT");
			expect("NULL");
			// IS NULL and IS NOT NULL become EQUAL or NOT_EQUAL against a NULL-typed value.
			return new EqualityExpr(left, negated ? Operator.NOT_EQUAL : Operator.EQUAL, new TypedValue(ValueType.NULL, null));
		}
		boolean negated = accept("NOT");
		if (accept("IN")) {
			expect("(");
			if (peek("SELECT")) {
				// column IN (SELECT column FROM ...): the subquery runs before the rows are evaluated (TableQueryNode)
				depth++;
				FilterExpr in = new TableQueryNode(left, (SelectStatement) parse(), false, Operator.EQUAL);
				depth--;
				expect(")");
				return negated ? new NotExpr(in) : in;
			}
			// A value list becomes a chain of ORed equalities: x IN (1, 2, 3) gives ((x = 1 OR x =
			// 2) OR x = 3), negated as a whole for NOT IN.
			FilterExpr in = new EqualityExpr(left, Operator.EQUAL, term());
			while (accept(",")) {
				in = new AndExpr(in, LogicalOperator.Or, new EqualityExpr(left, Operator.EQUAL, term()));
			}
			expect(")");
			return negated ? new NotExpr(in) : in;
		}
		// After NOT, only IN or LIKE may follow; NOT LIKE takes a single term on its right.
		if (negated) {
			expect("LIKE");
			return new EqualityExpr(left, Operator.NOT_LIKE, term());
		}
		Operator op = position < tokens.size() ? Operator.of(tokens.get(position)) : null;
		if (op == null) {
			throw unexpected();
		}
		position++;
		// Every other comparison takes a full expression on its right.
		return new EqualityExpr(left, op, sum());
	}

	private ColumnRef term() throws ODataException {
		String token = position < tokens.size() ? tokens.get(position) : ";";
		// A token is a literal when it starts with a quote, is a number, or is NULL, TRUE or FALSE
		// in any case; else it must be a name. At the end of input the token is taken as ;, so
		// name() reports that the statement ended early.
		return token.matches("'.*|-?\\d+(\\.\\d+)?|(?i)null|true|false") ? literal() : new ColumnName(name());
	}

	private TypedValue literal() throws ODataException {
		String token = tokens.get(position++);
		if (token.startsWith("'")) {
			// Strips the outer quotes and turns each '' into ': 'It''s' gives It's.
			return new TypedValue(ValueType.STRING, token.substring(1, token.length() - 1).replace("''", "'"));
		}
		if (token.equalsIgnoreCase("NULL")) {
			return new TypedValue(ValueType.NULL, null);
		}
		// Unquoted values are NUMBER for 42 or -3.5, BOOLEAN for true or false in any case,
		// otherwise STRING.
		return new TypedValue(token.matches("-?\\d+(\\.\\d+)?") ? ValueType.NUMBER : token.matches("(?i)true|false") ? ValueType.BOOLEAN : ValueType.STRING, token);
	}

	/** The column = value conditions that a WHERE requires: those joined by AND at its top. */
	private static void collectCriteria(ColumnRef where, LinkedHashMap<String, String> criteria) {
		// Only AND nodes are descended; an OR, a NOT or a non-equality adds nothing. For a = 1 AND
		// (b = 2 OR c = 3) the criteria are just a with 1, and a column in two equalities keeps
		// the later value.
		if (where instanceof AndExpr && ((AndExpr) where).getOperator() == LogicalOperator.And) {
			collectCriteria(((AndExpr) where).getLeft(), criteria);
			collectCriteria(((AndExpr) where).getRight(), criteria);
		} else if (where instanceof EqualityExpr && ((EqualityExpr) where).getOperator() == Operator.EQUAL
				&& ((EqualityExpr) where).getColumnName() != null && ((EqualityExpr) where).getRight().getValue() != null) {
			criteria.put(((EqualityExpr) where).getColumnName(), ((EqualityExpr) where).getRight().getValue().asString(null));
		}
	}

	private String name() throws ODataException {
		// Accepts a bracketed or double-quoted token, or one starting with a letter, _, #, @ or $,
		// and returns it unquoted; keywords are not excluded.
		if (position >= tokens.size() || !tokens.get(position).matches("\\[.*\\]|\".*\"|[A-Za-z_#@$].*")) {
			throw unexpected();
		}
		return unquote(tokens.get(position++));
	}

	private int number() throws ODataException {
		if (position >= tokens.size() || !tokens.get(position).matches("\\d+")) {
			throw unexpected();
		}
		return Integer.parseInt(tokens.get(position++));
	}

	private boolean peek(String word) {
		return position < tokens.size() && tokens.get(position).equalsIgnoreCase(word);
	}

	private boolean accept(String word) {
		if (peek(word)) {
			position++;
			return true;
		}
		return false;
	}

	/** The scanner of the statement classes: the token at the position, moving past it, the position, an error there. */
	public Token peek() {
		// Gives a Token of null at the end of input or at ;, which is how the statement classes
		// see where a statement stops; it does not advance.
		return new Token(position < tokens.size() && !peek(";") ? tokens.get(position) : null);
	}

	public void skip() {
		position++;
	}

	public int getPosition() {
		return position;
	}

	public ODataException error(String message) {
		// The SQL fills the {0} argument so the error shows the statement it came from.
		return QueryException.create(393218, message + " {0}", sql);
	}

	static FilterExpr parseWhere(Settings scanner, ParsedSelect statement) throws ODataException {
		return scanner.accept("WHERE") ? scanner.or() : null;
	}

	static void parseSelectList(SqlStatement statement, Settings scanner) throws ODataException {
		// Reads names until the scanner's token reports its end; commas between them are optional.
		while (!scanner.peek().isEnd()) {
			((SelectStatement) statement).getColumns().add(scanner.name());
			scanner.accept(",");
		}
	}

	static void parseTrailingClauses(SelectStatement statement, Settings scanner) throws ODataException {
		scanner.end();
	}

	static SortOption parseTable(Settings scanner, ProviderConfig config) throws ODataException {
		return scanner.table();
	}

	public void expect(String word) throws ODataException {
		if (!accept(word)) {
			throw unexpected();
		}
	}

	private void end() throws ODataException {
		// Inside an IN subquery the closing ) belongs to the caller, so the statement may stop
		// there; otherwise one optional ; is allowed and nothing after it.
		if (depth > 0 && peek(")")) {
			return;
		}
		accept(";");
		if (position < tokens.size()) {
			throw unexpected();
		}
	}

	private ODataException unexpected() {
		return position < tokens.size() ? QueryException.create(393218, "Unexpected [{0}] in the statement: {1}", tokens.get(position), sql)
				: QueryException.create(393218, "The statement ended early: {0}", sql);
	}

	private ODataException unsupported() {
		return QueryException.create(393218, "Unsupported statement: {0}. Only SELECT, INSERT, UPDATE, DELETE and EXEC statements are supported.", sql);
	}

	static List<String> tokenize(String sql) throws ODataException {
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(sql);
		int end = 0;
		// lookingAt anchors each match at the start of the region, and moving the region to the
		// match end walks the string without gaps; the loop stops once only whitespace is left.
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			end = m.end();
			m.region(end, sql.length());
		}
		// Any text left unconsumed is reported as the part that could not be read.
		if (sql.substring(end).trim().length() > 0) {
			throw QueryException.create(393218, "Could not read the statement from: {0}", sql.substring(end));
		}
		return tokens;
	}

	static String unquote(String name) {
		// Drops the first and last character of a bracketed or double-quoted name: [Order Details]
		// gives Order Details; other tokens come back as they are.
		if (name.length() > 1 && (name.charAt(0) == '[' || name.charAt(0) == '"')) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}
}
