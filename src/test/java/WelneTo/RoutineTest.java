/*
 * Checks four statement paths against one local BusinessCentralService, which is started on port 0
 * before all tests and stopped after them: a query on information_schema.ROUTINES, CREATE SCHEMA,
 * DELETE, and a named cursor. The first two run through ShellTest.shell and compare its exit code
 * and output joined by "|". DELETE is checked on the parse result of Settings.fromSql without any
 * request. The cursor test opens its own ConnectionContext and walks a ResultSetWrapper forwards,
 * backwards and after close.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** information_schema.ROUTINES, CREATE SCHEMA, DELETE read by ParsedSelect, and a named cursor, against the stand-in. */
class RoutineTest {
	/**
	 * Shared by every test in the class; its port is only known after start, so the connection
	 * prefix is built from it.
	 */
	static BusinessCentralService service;
	/**
	 * Connection prefix without credentials; it ends with ';' so each test appends its own
	 * properties directly.
	 */
	static String api;

	@BeforeAll
	static void start() throws Exception {
		// The user and key given here are the ones the connection strings send as User and
		// AccessKey; port 0 is passed and the real port is read back through port().
		service = BusinessCentralService.start(0, "admin", "secret");
		api = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	@Test
	void routinesListsTheProceduresFilteredAndSortedInMemory() {
		// The output has a tab-separated header line, then one line per row. Only customerBalance
		// passes ROUTINE_NAME LIKE 'c%', so the result is a single row and exit code 0, with
		// UseDynamicStoredProcedures=true set.
		assertEquals("0|ROUTINE_NAME\tROUTINE_TYPE\tROUTINE_DEFINITION\ncustomerBalance\tPROCEDURE\tCREATE PROCEDURE customerBalance(IN customerNumber string, IN asOfDate date)\n",
				String.join("|", ShellTest.shell(api + "AuthScheme=AccessKey;User=admin;AccessKey=secret;UseDynamicStoredProcedures=true",
						"SELECT ROUTINE_NAME, ROUTINE_TYPE, ROUTINE_DEFINITION FROM information_schema.ROUTINES WHERE ROUTINE_CATALOG = 'def' AND ROUTINE_NAME LIKE 'c%' ORDER BY ROUTINE_NAME")));
	}

	@Test
	void createSchemaIsParsedThenRefusedByTheService() {
		// The same credentials are shared by both statements.
		String c = api + "AuthScheme=AccessKey;User=admin;AccessKey=secret";
		// The statement parses, and the refusal comes back with exit code 1 and a message naming
		// sys_data.rsd.
		assertEquals("1|The method CREATE is not supported by [sys_data.rsd].\n", String.join("|", ShellTest.shell(c, "CREATE SCHEMA IF NOT EXISTS Sales")));
		// Without a name the parser fails and echoes the statement up to where it stopped.
		assertEquals("1|Expected schema name but statement ended prematurely. CREATE SCHEMA IF NOT EXISTS\n", String.join("|", ShellTest.shell(c, "CREATE SCHEMA IF NOT EXISTS")));
	}

	@Test
	void deleteIsReadAsKeywordFromTableWhere() throws Exception {
		SqlStatement delete = Settings.fromSql("DELETE FROM dbo.customers WHERE id = '5' AND x > 1").getStatement();
		// Worked case: the criteria map holds only id=5, without quotes, and the comparison x > 1
		// does not appear in it; the schema dbo comes from the table reference.
		assertEquals("dbo.customers {id=5}", delete.getTable().getSchema() + "." + delete.getTableName() + " " + delete.getCriteria());
		// A WHERE directly after FROM is reported as a missing table name and thrown as
		// ODataException carrying the statement text.
		assertEquals("Expected table name before WHERE keyword. DELETE FROM WHERE x = 1",
				assertThrows(ODataException.class, () -> Settings.fromSql("DELETE FROM WHERE x = 1")).getMessage());
	}

	@Test
	void namedCursorMovesThroughTheRowsOfItsStatement() throws Exception {
		// Company is set here because the cursor's unqualified customers table needs a company to
		// resolve.
		ConnectionContext context = new ConnectionContext(new ConnectionManager(api + "AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc."), DriverRegistry.defaultConfig);
		// The name c1 is repeated in the cursor's error messages.
		ResultSetWrapper cursor = new ResultSetWrapper("c1", context.getConnection());
		cursor.execute("SELECT number FROM customers ORDER BY number LIMIT 3");
		assertEquals(1, cursor.columnCount());
		// A SELECT reports -1 affected rows.
		assertEquals(-1, cursor.affectedRows());
		assertEquals("10000", cursor.nextRow().getValue("number"));
		// Ten rows are asked for, but LIMIT 3 leaves only two after the first nextRow, so the
		// array has length 2.
		assertEquals(2, cursor.fetchRows(10).length);
		// Past the end, nextRow gives null rather than throwing.
		assertNull(cursor.nextRow());
		// Stepping back from past the end lands on the last of the three rows.
		assertEquals("30000", cursor.previousRow().getValue("number"));
		// firstRow rewinds to the first row, and currentRow then reports that same row without
		// moving.
		assertEquals("10000", cursor.firstRow().getValue("number"));
		assertEquals("10000", cursor.currentRow().getValue("number"));
		cursor.close();
		// After close, every move fails with a message naming the cursor and the method called.
		assertEquals("The cursor [c1] can't run nextRow: it has no open result.", assertThrows(Exception.class, cursor::nextRow).getMessage());
		// A cursor built with only a name has no connection, so execute fails before any request.
		assertEquals("The cursor [c2] can't run execute: it has no connection.",
				assertThrows(Exception.class, () -> new ResultSetWrapper("c2").execute("SELECT * FROM customers")).getMessage());
	}
}
