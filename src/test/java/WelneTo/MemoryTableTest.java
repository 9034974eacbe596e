/*
 * Runs statements through ShellTest.shell using the api connection string inherited from
 * StandInTest. One test instead builds statements with Settings.fromSql and calls
 * LimitOffsetQueryBuilder.adjustLimit directly.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** #TEMP tables queried in memory (MemoryLoadingCommand), OFFSET for a source that can't skip rows (LimitOffsetQueryBuilder), INSERT ... SELECT. */
class MemoryTableTest extends StandInTest {
	@Test
	void tempTableIsQueriedInMemoryWithFilterAndSortAndAnEmptyOneGivesItsColumns() {
		// Of a(3), b(1) and c(2), the filter n > 1 keeps a and c, sorted by n descending. The
		// second table, filled by a SELECT that matches nothing, still prints its column header,
		// number.
		String[] r = ShellTest.shell(api, "INSERT INTO t#TEMP (name, n) VALUES ('a', 3), ('b', 1), ('c', 2)", "SELECT name FROM t#TEMP WHERE n > 1 ORDER BY n DESC",
				"INSERT INTO e#TEMP SELECT number FROM customers WHERE number = 'x'", "SELECT * FROM e#TEMP");
		assertEquals("0", r[0], r[1]);
		assertEquals("RowsAffected\n3\nname\na\nc\nRowsAffected\n0\nnumber\n", r[1]);
	}

	@Test
	void clientSidePagingSkipsTheOffsetRowsHere() {
		// Of the seven customers, LIMIT 2 OFFSET 3 gives the fourth and fifth, and OFFSET 5 gives
		// the sixth and seventh.
		String[] r = ShellTest.shell(api + "UseClientSidePaging=true", "SELECT number FROM customers LIMIT 2 OFFSET 3", "SELECT number FROM customers OFFSET 5");
		assertEquals("number\n40000\n50000\nnumber\n60000\n60010\n", r[1]);
	}

	@Test
	void offsetFoldsIntoTheLimitOnlyWhenTheSourceQueryHasNone() throws Exception {
		// Each case is {outer clause, scope clause, expected limit}. LIMIT 2 OFFSET 3 over an
		// unlimited scope becomes 2 + 3 = 5, a scope with LIMIT 4 keeps 4, and OFFSET alone leaves
		// -1, meaning no limit.
		String[][] cases = { { "LIMIT 2 OFFSET 3", "", "5" }, { "LIMIT 2 OFFSET 3", "LIMIT 4", "4" }, { "OFFSET 3", "", "-1" } };
		for (String[] c : cases) {
			SelectStatement select = (SelectStatement) Settings.fromSql("SELECT * FROM t " + c[0]).getStatement();
			select.scope = Settings.fromSql("SELECT * FROM t " + c[1]);
			new LimitOffsetQueryBuilder(new Settings(select)).adjustLimit(select.scope, new ExecContext());
			assertEquals(c[2], String.valueOf(select.getScope().getStatement().getLimit()), c[0] + " / " + c[1]);
		}
	}

	@Test
	void insertSelectPostsTheSelectedRowsOntoTheListedColumns() {
		// Compared as strings, number < '30000' picks 10000 and 20000, and each copy takes the
		// source number as its displayName.
		String[] r = ShellTest.shell(api, "INSERT INTO customers (displayName, creditLimit) SELECT number, creditLimit FROM customers WHERE number < '30000'",
				"SELECT displayName, creditLimit FROM customers WHERE displayName < '30000'");
		assertEquals("0", r[0], r[1]);
		// The substring skips the insert's own output and starts at the SELECT's header.
		assertEquals("displayName\tcreditLimit\n10000\t5000\n20000\t0\n", r[1].substring(r[1].indexOf("displayName")));
	}
}
