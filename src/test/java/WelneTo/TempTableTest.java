/*
 * Fills in-memory #TEMP tables with INSERT ... VALUES and INSERT ... SELECT through the shell and
 * reads them back. It also checks that an INSERT ... SELECT closes the cursor of its source, and
 * reads back the key of the row last inserted into an entity set. Query output is tab-separated
 * under a header line, and each shell result holds the exit status and then the text.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** #TEMP tables (TempTableWriter) and the rows last inserted (InsertedRowQuery), run through the shell. */
class TempTableTest extends StandInTest {
	@Test
	void insertValuesConvertsToTheColumnTypesAndSelectReadsFromMemory() {
		// '1,234.50' becomes the decimal 1234.50 and '1/2/2024 10:30' the instant
		// 2024-01-02T10:30:00Z; the WHERE keeps Ann (1234.50 > 100) and drops Bob (7).
		String[] r = ShellTest.shell(api, "INSERT INTO customers#TEMP (displayName, creditLimit, lastModifiedDateTime) VALUES ('Ann', '1,234.50', '1/2/2024 10:30'), ('Bob', 7, NULL)",
				"SELECT displayName, creditLimit, lastModifiedDateTime FROM customers#TEMP WHERE creditLimit > 100");
		assertEquals("0", r[0], r[1]);
		assertTrue(r[1].endsWith("RowsAffected\n2\ndisplayName\tcreditLimit\tlastModifiedDateTime\nAnn\t1234.50\t2024-01-02T10:30:00Z\n"), r[1]);
	}

	@Test
	void insertSelectCopiesRowsAndStarTakesTheSourceColumns() {
		String[] r = ShellTest.shell(api, "INSERT INTO a#TEMP SELECT number, displayName FROM customers WHERE number < '30000'",
				"INSERT INTO b#TEMP (x) VALUES ('only')", "INSERT INTO b#TEMP SELECT * FROM a#TEMP");
		// b#TEMP has one column and a#TEMP two, so the third statement fails and the shell exits
		// with 1.
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].endsWith("The query column count doesn't match the column count in the #TEMP table\n"), r[1]);
		// c#TEMP does not exist yet, so SELECT * creates it with a#TEMP's columns number and
		// displayName; number is compared as text, and the highest value kept is 20000.
		r = ShellTest.shell(api, "INSERT INTO a#TEMP SELECT number, displayName FROM customers WHERE number < '30000'",
				"INSERT INTO c#TEMP SELECT * FROM a#TEMP", "SELECT * FROM c#TEMP ORDER BY number DESC LIMIT 1");
		assertTrue(r[1].endsWith("number\tdisplayName\n20000\tTrey Research\n"), r[1]);
	}

	@Test
	void insertSelectClosesTheCursorOfItsQuery() throws Exception {
		boolean[] closed = { false };
		// The executor is replaced by one whose cursor has no rows and records its close, so no
		// request reaches the service.
		ConnectionManager connection = new ConnectionManager(api) {
			@Override
			public QueryExecutor getExecutor() {
				return new QueryExecutor() {
					@Override
					public DbCursor execute(StatementBuilder statement, ExecContext context, int mode) {
						return new DbCursor() {
							public boolean next() { return false; }
							public ColumnInfo[] getColumns() { return new ColumnInfo[0]; }
							public Object getValue(int id) { return null; }
							public void close() { closed[0] = true; }
						};
					}
				};
			}
		};
		// The context is built around the connection before TempTable runs; the object itself is
		// not kept.
		new ConnectionContext(connection, DriverRegistry.defaultConfig);
		TempTable.execute(connection, Settings.fromSql("INSERT INTO t#TEMP SELECT number FROM customers").getStatement());
		assertTrue(closed[0]);
	}

	@Test
	void insertSelectNamesTheColumnsAsTheInsertListsThem() {
		// The insert list renames number to code and displayName to name.
		String[] r = ShellTest.shell(api, "INSERT INTO t#TEMP (code, name) SELECT number, displayName FROM items", "SELECT code, name FROM t#TEMP WHERE code = '1900-S'");
		assertTrue(r[1].endsWith("code\tname\n1900-S\tPARIS Guest Chair, black\n"), r[1]);
	}

	@Test
	void selectOfAMissingTempTableFails() {
		assertTrue(ShellTest.shell(api, "SELECT * FROM none#TEMP")[1].contains("The #TEMP table [none#TEMP] does not exist."));
	}

	@Test
	void lastInsertedRowsGiveTheirKeysAndAreReadBackForOtherColumns() {
		String[] r = ShellTest.shell(api, "INSERT INTO customers (displayName, creditLimit) VALUES ('Zoe', 10)", "SELECT * FROM LAST_INSERT",
				"SELECT id FROM customers RETURNING KEYS", "SELECT id, displayName, creditLimit FROM customers RETURNING KEYS");
		assertEquals("0", r[0], r[1]);
		// The INSERT prints nothing here and the output opens with the id header, so the second
		// output line is the new row's key.
		String id = r[1].split("\n")[1];
		// LAST_INSERT and both RETURNING KEYS queries give that same key, and the last query reads
		// displayName and creditLimit back for it.
		assertEquals("id\n" + id + "\nid\n" + id + "\nid\n" + id + "\nid\tdisplayName\tcreditLimit\n" + id + "\tZoe\t10\n", r[1]);
	}
}
