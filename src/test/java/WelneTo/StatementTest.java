/*
 * Runs statement batches and ALTER TABLE through the shell against the OData service that the base
 * class starts, then drives a StatementBatch directly to check how it tracks its current
 * statement. Each shell call returns the exit status as text in its first slot and the console
 * output in its second.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The statements of the engine: a batch of statements and ALTER TABLE, run through the shell against the stand-in. */
class StatementTest extends StandInTest {
	@Test
	void batchRunsItsStatementsInOrderEachWithItsResult() {
		String[] r = ShellTest.shell(api, "SELECT displayName FROM customers ORDER BY displayName LIMIT 1", "SELECT COUNT(*) FROM items");
		// The output is the assertion message, so a failing status shows what the shell printed.
		assertEquals("0", r[0], r[1]);
		assertEquals("displayName\nAdatum Corporation\nCOUNT(*)\n2\n", r[1].replace("\r", ""));
	}

	@Test
	void alterTableIsNoDdlForBusinessCentral() {
		String[] r = ShellTest.shell(api, "ALTER TABLE customers ADD x INT");
		assertEquals("1", r[0], r[1]);
		assertEquals("The method ALTER is not supported by [sys_data.rsd].", r[1].trim());
	}

	@Test
	void alterTableResetsTheSchemaCacheOnlyWhenSet() {
		int before = service.metadataReads;
		String[] sql = { "SELECT TableName FROM sys_tables LIMIT 1", "ALTER TABLE sys_schemas ADD x INT", "SELECT TableName FROM sys_tables LIMIT 1" };
		assertEquals("0", ShellTest.shell(api, sql)[0]);
		// Only one metadata read happens for the whole batch: without the setting, the ALTER keeps
		// the cached schema, so the second SELECT reuses it.
		assertEquals(before + 1, service.metadataReads);
		assertEquals("0", ShellTest.shell(api + "ResetSchemaCacheOnDDL=true", sql)[0]);
		// With ResetSchemaCacheOnDDL=true the ALTER clears the cache, so both SELECTs read
		// metadata: before + 1 + 2 = before + 3.
		assertEquals(before + 3, service.metadataReads);
	}

	@Test
	void batchKeepsTheSqlAndResultOfItsCurrentStatement() throws Exception {
		ConnectionManager connection = new ConnectionManager(api);
		QueryExecutor executor = DriverRegistry.buildPipeline(new ConnectionContext(connection, DriverRegistry.defaultConfig), LoaderType.SCHEMA);
		executor.sql = "SELECT * FROM sys_schemas";
		executor.parse();
		StatementBatch batch = new StatementBatch(connection, new Statement[] { executor });
		assertEquals(executor.sql, batch.getSql());
		assertSame(batch.execute(new ExecContext()), batch.getResult());
		// With a single statement, advance has nothing to move to, and the batch then has no
		// current SQL.
		assertTrue(!batch.advance() && batch.getSql() == null);
		assertEquals("No statement to execute.", assertThrows(ODataException.class, () -> batch.execute(new ExecContext())).getMessage());
	}
}
