/*
 * Runs SQL through SelectTest.run against a BusinessCentralService started once for the class.
 * Each query test checks the exit code, the printed table and the last request URL, so it shows
 * which conditions went to the service as $filter and which the engine evaluated on the returned
 * rows. The other tests call the expression, formatting, DDL, date and value-propagation classes
 * directly. The start hook must run before any query, because it points SelectTest.base at this
 * service's port.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** Expressions of the engine: select lists and conditions evaluated on the rows, through the shell against the stand-in. */
class ExpressionTest {
	/**
	 * Shared by every test in the class; port 0 lets the system choose a free port, which the
	 * tests then read back through port().
	 */
	static BusinessCentralService service;

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		// Points SelectTest's static base at this service's port, so the request URLs checked
		// below end with paths under it.
		SelectTest.base = "http://localhost:" + service.port() + "/v2.0/production/";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	/**
	 * Runs the query on SelectTest's fixed connection. The tests below read index 0 of the result
	 * as the exit code, index 1 as the printed output and index 2 as the request URL.
	 */
	static String[] run(String sql) throws Exception {
		return SelectTest.run(SelectTest.CRONUS, sql);
	}

	/**
	 * Only number = '10000' reaches $filter, and the arithmetic, comparison, concatenation and
	 * UPPER are computed locally. With balanceDue at 1499.03 the sum prints 1500.03. A creditLimit
	 * of 5000 times 1.5 prints as 7500 with no fraction, and 1499.03 > 500 gives true. An
	 * expression without an alias is headed EXPR_*_creditLimit_1.5.
	 */
	@Test
	void selectListExpressionsAreEvaluatedOnTheRows() throws Exception {
		String[] r = run("SELECT displayName, balanceDue + 1 AS b, creditLimit * 1.5, balanceDue > 500 AS big, number || '-' || UPPER(address_city) AS c"
				+ " FROM customers WHERE number = '10000'");
		assertEquals("0", r[0], r[1]);
		assertEquals("displayName\tb\tEXPR_*_creditLimit_1.5\tbig\tc\nAdatum Corporation\t1500.03\t7500\ttrue\t10000-ATLANTA\n", r[1]);
		assertTrue(r[2].endsWith("/customers?$filter=number eq '10000'&$skip=0"), r[2]);
		// Integer operands divide to an integer, so 7 / 2 is 3, while 7.0 / 2 keeps the fraction,
		// 3.5. ROUND(75 / 3, 2) prints 25 rather than 25.00, and COALESCE replaces a NULL email
		// with 'none'.
		r = run("SELECT 7 / 2 AS i, 7.0 / 2 AS d, ROUND(balanceDue / 3, 2) AS t, COALESCE(email, 'none') AS e, balanceDue AS due FROM customers WHERE number = '50000'");
		assertEquals("i\td\tt\te\tdue\n3\t3.5\t25\tnone\t75\n", r[1]);
	}

	/**
	 * Both averages print 34 significant digits. The balance average is a total of 4942.48 divided
	 * by all seven customers, because no balance is NULL.
	 */
	@Test
	void avgLeavesNullsOut() throws Exception {
		// Atlas Office Supply has no email: its NULL length is neither summed nor counted (136 / 6)
		assertEquals("a\tAVG_balanceDue\n22.66666666666666666666666666666667\t706.0685714285714285714285714285714\n",
				run("SELECT AVG(LENGTH(email)) AS a, AVG(balanceDue) FROM customers")[1]);
		// When no row matches, the average is NULL: an empty line under the header, not zero and
		// not an error.
		assertEquals("AVG_balanceDue\n\n", run("SELECT AVG(balanceDue) FROM customers WHERE number = 'none'")[1]);
	}

	/**
	 * Neither UPPER nor LENGTH is sent, so the URL carries only $skip=0 and both conditions are
	 * applied to every customer returned.
	 */
	@Test
	void conditionsTheServiceCannotAnswerAreEvaluatedOnTheRows() throws Exception {
		String[] r = run("SELECT number FROM customers WHERE UPPER(displayName) LIKE 'A%' AND LENGTH(displayName) > 16");
		assertEquals("number\n10000\n50000\n", r[1]);
		assertTrue(r[2].endsWith("/customers?$skip=0"), r[2]);
		// pictureContent may not be filtered: an OR with it goes whole to the rows, an AND keeps its other side in $filter
		r = run("SELECT number FROM items WHERE pictureContent = 'x' OR number = '1896-S'");
		assertEquals("number\n1896-S\n", r[1]);
		assertTrue(r[2].endsWith("/items?$skip=0"), r[2]);
		// Here the AND lets number eq '1900-S' narrow the request, and IS NULL is then checked on
		// the one row returned.
		r = run("SELECT number FROM items WHERE pictureContent IS NULL AND number = '1900-S'");
		assertEquals("number\n1900-S\n", r[1]);
		assertTrue(r[2].endsWith("/items?$filter=number eq '1900-S'&$skip=0"), r[2]);
	}

	/**
	 * filterCondition is called on each condition term. Returning null drops the term, and
	 * returning another term replaces it. Here b is dropped, so the OR collapses to a alone,
	 * rebuilt with column c while its operator and the very same right-hand value object are kept.
	 * A clause made only of a dropped term comes back as null.
	 */
	@Test
	void aVisitorRebuildsOrDropsTheConditionsOfTheTermsItReplaces() throws Exception {
		EqualityExpr a = new EqualityExpr(new ColumnName("a"), Operator.EQUAL, new TypedValue(ValueType.NUMBER, "1"));
		EqualityExpr b = new EqualityExpr(new ColumnName("b"), Operator.LESS, new TypedValue(ValueType.NUMBER, "2"));
		ExpressionVisitor visitor = new ExpressionVisitor() {
			@Override
			protected RowData filterCondition(RowData condition) {
				return condition.getName().equals("b") ? null : condition.getName().equals("a") ? new ColumnName("c") : condition;
			}
		};
		EqualityExpr c = (EqualityExpr) visitor.visitClause(ClauseType.CRITERIA, new AndExpr(b, LogicalOperator.Or, a));
		assertEquals("c EQUAL", ((ColumnName) c.getLeft()).getName() + " " + c.getOperator());
		assertSame(a.getRight(), c.getRight());
		assertNull(visitor.visitClause(ClauseType.CRITERIA, b));
	}

	@Test
	void inSubqueryKeepsTheRowsItNames() throws Exception {
		// The subquery's ids decide membership: invoices 103001 and 103003 belong to customers of
		// that city, so NOT IN leaves only 103002.
		String sub = " (SELECT id FROM customers WHERE address_city = 'Atlanta')";
		assertEquals("number\n103001\n103003\n", run("SELECT number FROM salesInvoices WHERE customerId IN" + sub)[1]);
		assertEquals("number\n103002\n", run("SELECT number FROM salesInvoices WHERE customerId NOT IN" + sub)[1]);
	}

	/**
	 * Each error ends the run with exit code 1 and a message instead of rows: division by zero, an
	 * unknown function, and an aggregate mixed with a plain column.
	 */
	@Test
	void errorsOfExpressions() throws Exception {
		String[] r = run("SELECT balanceDue / 0 FROM customers");
		assertEquals("1|Division by zero.\n", r[0] + "|" + r[1]);
		assertTrue(run("SELECT NOSUCH(displayName) FROM customers")[1].contains("The function [NOSUCH] is not supported."));
		assertTrue(run("SELECT AVG(balanceDue), balanceDue FROM customers")[1].contains("may name no column outside one"));
	}

	/**
	 * A positive width pads on the right with spaces, and a negative width pads on the left with
	 * the optional second argument as fill. Text longer than the width comes back whole, not cut.
	 * A missing width throws ODataException, and StyleSpanFunction puts its single argument into a
	 * style attribute and rejects a call without one.
	 */
	@Test
	void formattersPadAndStyle() throws Exception {
		assertEquals("ab   ", new StringPad().pad("ab", new String[] { "5" }));
		assertEquals("***ab", new StringPad().pad("ab", new String[] { "-5", "*" }));
		assertEquals("abcdef", new StringPad().pad("abcdef", new String[] { "3" }));
		assertThrows(ODataException.class, () -> new StringPad().pad("ab", new String[0]));
		assertEquals("<span style=\"color:red; font-weight:bold\">Hi</span>", new StyleSpanFunction().render("Hi", new String[] { "color:red; font-weight:bold" }));
		assertEquals("StyleSpanFunction: You must set one parameter.", assertThrows(RequestException.class, () -> new StyleSpanFunction().render("Hi", new String[0])).getMessage());
	}

	/**
	 * Only columns flagged isPrimaryKey, here Id and Line in list order, go into the PRIMARY KEY
	 * clause. Its name is pk_ with two groups of eight hex digits, so it is matched by pattern
	 * rather than compared. With no key column the clause disappears, and since no types are set
	 * each column renders as a bare quoted name.
	 */
	@Test
	void createTableNamesItsKeyConstraint() throws Exception {
		ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
		for (String name : new String[] { "Id", "Name", "Line" }) {
			ColumnDefinition c = new ColumnDefinition();
			c.name = name;
			c.isPrimaryKey = !name.equals("Name");
			columns.add(c);
		}
		CreateTableCommand create = new CreateTableCommand(null);
		create.setTable(new SortOption(null, null, "Orders"));
		create.setColumns(columns);
		String ddl = DatabaseConnection.createDefault().renderQueryOption(create);
		assertTrue(ddl.matches("CREATE TABLE \"Orders\" \\(\"Id\", \"Name\", \"Line\", CONSTRAINT pk_[0-9a-f]{8}_[0-9a-f]{8} PRIMARY KEY\\(\"Id\", \"Line\"\\)\\)"), ddl);
		columns.forEach(c -> c.isPrimaryKey = false);
		assertEquals("CREATE TABLE \"Orders\" (\"Id\", \"Name\", \"Line\")", DatabaseConnection.createDefault().renderQueryOption(create));
	}

	@Test
	void mendedSlips() {
		// listContains splits on commas and trims each item, so " ,a" finds a and a list of only
		// blanks finds nothing.
		assertTrue(AbstractEvaluator.listContains(" ,a", "a"));
		assertTrue(AbstractEvaluator.listContains("a, b ,c", "b"));
		assertTrue(!AbstractEvaluator.listContains("  ", "a"));
		TextValue text = new TextValue("h\u00e9llo", "id1", "src");
		assertEquals(6, text.getLength());
		assertArrayEquals(new byte[] { 0x68, (byte) 0xC3 }, text.getBytes(0, 2));
		// A format built from a foreground colour alone leaves the background null.
		assertNull(new ForegroundColorFormat(new ColorRef("Red")).getBackground());
	}

	@Test
	void dateExpressionsAgainstAClock() throws Exception {
		// The second element names the time zone of the clock. At 22:30 local time, "today" is
		// that local day, so + 1d gives the next day. A one-month step from a month's last day
		// lands on the last day of a leap February, and now - 2h keeps the local date.
		String[] oslo = { "2024-01-31T22:30:00", "Europe/Oslo" };
		assertEquals("2024-02-01", new ExpressionEvaluator().render("today + 1d", oslo));
		assertEquals("2024-02-29", new ExpressionEvaluator().render("today+1M", oslo));
		assertEquals("2024-01-31T20:30:00", new ExpressionEvaluator().render("now - 2h", oslo));
		// read against the clock given, in whose year the step still fits
		assertEquals("+999999990-01-01", new ExpressionEvaluator().render("today + 999997990y", new String[] { "2000-01-01" }));
		// With an unknown unit and no clock, the expression cannot be read, and a RequestException
		// reports it.
		assertTrue(assertThrows(RequestException.class, () -> new ExpressionEvaluator().render("now + 1q", null)).getMessage().startsWith("ExpressionEvaluator: Could not read"));
	}

	@Test
	void valueMapKeepsOneEntryForATableNamedTwice() throws Exception {
		ValueMap map = new ValueMap();
		// Entries are keyed by schema and table. The second entry for the same schema merges into
		// the first and keeps both values in order, while the other schema adds a second entry.
		map.mergeEntry(new SortOption(null, "CRONUS", "customers"), new PropagatedValue("10000"), null);
		map.mergeEntry(new SortOption(null, "CRONUS", "customers"), new PropagatedValue("20000"), null);
		map.mergeEntry(new SortOption(null, "other", "customers"), new PropagatedValue("30000"), null);
		assertEquals(2, map.size());
		assertEquals("[10000, 20000]", map.evaluateAt(new SortOption(null, "CRONUS", "customers"), -1, PropagationKind.ValuePropagation, null).constants.toString());
	}

	@Test
	void valuesSettingsAndSources() throws Exception {
		ValueMap map = new ValueMap();
		SortOption customers = new SortOption(null, null, "customers");
		map.mergeEntry(customers, new PropagatedValue("10000"), null);
		map.mergeEntry(customers, new PropagatedValue("20000"), null);
		// The column index passed to evaluateAt comes back in the value's column field.
		PropagatedValue value = map.evaluateAt(customers, 1, PropagationKind.ValuePropagation, null);
		assertEquals("[10000, 20000]|1", value.constants + "|" + value.column);
		// joinValues keeps only the constants both sides share, here 20000.
		assertEquals("[20000]", ValueMap.joinValues(value, new PropagatedValue("20000", "30000"), null, null).constants.toString());
		ItemData settings = new ItemData();
		settings.put("SupportsNegativePrecisionScale", "true");
		// An empty subclass is enough; supportsNegativeScale reads the
		// SupportsNegativePrecisionScale setting from the adapter.
		assertTrue(new AbstractTypeInfoProvider() {
		}.supportsNegativeScale(new ItemAdapter(settings)));
		ResultRow rows = new ResultRow();
		rows.add(settings);
		// Reads column 0 of row 0, which holds the setting's only value, "true".
		assertEquals("true", new ColumnSource(new ColumnInfo(new ItemAdapter(new ItemData()), 0), 0).getValue(rows, 0));
	}
}
