package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** Replication into a SQLite cache (TableSchemaSynchronizer) and the SQL renderers. */
class ReplicationTest {
	static BusinessCentralService service;
	/**
	 * Most tests replicate into the table t.
	 */
	static final SortOption T = new SortOption(null, null, "t");

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	static DbCursor read(String sql) throws Exception {
		ConnectionManager c = new ConnectionContext(new ConnectionManager("OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;"
				+ "User=admin;AccessKey=secret;Company=CRONUS USA, Inc."), DriverRegistry.defaultConfig).getConnection();
		return new QueryBuilder().build(c, Settings.fromSql(sql)).execute(new ExecContext());
	}

	/**
	 * The key flag is passed twice: negated in one position and as given in another.
	 */
	static ColumnInfo col(String name, String alias, int type, int size, boolean key) {
		ColumnInfo c = new ColumnInfo(null, null, null, name, alias, type, size);
		return ColumnInfo.withValues(c, null, "t", null, null, null, name, alias, type, 0, size, size, 0, false, false, !key, false, false, key, false, false, false);
	}

	static RowBuffer rows(ColumnInfo[] columns, Object[]... rows) {
		RowBuffer buffer = new RowBuffer(columns, null);
		Arrays.stream(rows).forEach(buffer::add);
		return buffer;
	}

	/** The cache's rows of the table, ordered by the first column, values joined by | and rows by ;. */
	static String dump(CacheProvider cache, String table) throws Exception {
		List<String> out = new ArrayList<String>();
		// ORDER BY 1 keeps the dump's row order stable across runs.
		try (ResultSet rs = cache.connection.createStatement().executeQuery("SELECT * FROM \"" + table + "\" ORDER BY 1")) {
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// A SQL NULL comes back as a Java null, which String.join prints as "null".
					row.add(rs.getString(i));
				}
				out.add(String.join("|", row));
			}
		}
		return String.join(";", out);
	}

	static String columns(CacheProvider cache, String table) throws Exception {
		List<String> out = new ArrayList<String>();
		for (ColumnInfo c : cache.getColumns(null, null, table, null)) {
			out.add(c.getName() + " " + c.getTypeName() + (c.getType() == Types.VARCHAR ? "(" + c.getSize() + ")" : ""));
		}
		// Removes the size 2000000000 from VARCHAR columns that carry it, so they print without a
		// size.
		return String.join(", ", out).replace("(2000000000)", "");
	}

	@Test
	void replicatesCustomersThenFollowsTheirColumns() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		SortOption customers = new SortOption(null, null, "customers");
		// The first run creates the table with the sizes from the source's metadata and copies all
		// 7 customers.
		TransferResult first = new TableSchemaSynchronizer(cache, null, 100).execute(read("SELECT id, number, displayName FROM customers"), customers, new TransferOptions());
		assertEquals("id VARCHAR(36), number VARCHAR(20), displayName VARCHAR(100)", columns(cache, "customers"));
		assertEquals(7, first.rows);
		TransferOptions again = new TransferOptions();
		again.requirements = 1;
		new TableSchemaSynchronizer(cache, null, 100).execute(read("SELECT id, displayName, balanceDue FROM customers WHERE number = '10000'"), customers, again);
		// The second run selects other columns and one customer. The table follows it: number is
		// gone, balanceDue is added, and only customer 10000 is left.
		assertEquals("a3f1c2d4-1111-4e5f-8a9b-000000000001|Adatum Corporation|1499.03", dump(cache, "customers"));
	}

	@Test
	void secondRunOfASelectUpdatesItsRowsByTheTableKey() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		SortOption customers = new SortOption(null, null, "customers");
		new TableSchemaSynchronizer(cache, null, 100).execute(read("SELECT id, number, displayName FROM customers"), customers, new TransferOptions());
		new TableSchemaSynchronizer(cache, null, 100).execute(read("SELECT id, number, displayName FROM customers"), customers, new TransferOptions());
		// The second identical run still gives 7 rows, because rows are matched on the key rather
		// than appended.
		assertEquals(7, dump(cache, "customers").split(";").length);
		ResultSet sql = cache.connection.createStatement().executeQuery("SELECT sql FROM sqlite_master WHERE name = 'customers'");
		// The key column of the source becomes the table's SQLite primary key.
		assertTrue(sql.getString(1).contains("PRIMARY KEY(\"id\")"), sql.getString(1));
	}

	@Test
	void secondRunRenamesResizesRetypesAndDropsColumns() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		ColumnInfo[] before = { col("id", "id", Types.INTEGER, 10, true), col("name", "name", Types.VARCHAR, 10, false), col("city", "city", Types.VARCHAR, 10, false),
				col("code", "code", Types.INTEGER, 10, false), col("old", "old", Types.INTEGER, 10, false) };
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(before, new Object[] { 1, "Ann", "Oslo", 7, 0 }), T, new TransferOptions());
		// Compared with before: name is renamed to fullName, city grows from 10 to 40, code turns
		// from INTEGER to VARCHAR, and old is missing, so it is dropped.
		ColumnInfo[] after = { before[0], col("name", "fullName", Types.VARCHAR, 10, false), col("city", "city", Types.VARCHAR, 40, false),
				col("code", "code", Types.VARCHAR, 10, false) };
		TransferOptions deleteInsert = new TransferOptions();
		deleteInsert.writeMode = 4;
		new TableSchemaSynchronizer(cache, null, 100, 4).execute(rows(after, new Object[] { 1, "Ann Lee", "Bergen", "A7" }), T, deleteInsert);
		assertEquals("id INTEGER, fullName VARCHAR(10), city VARCHAR(40), code VARCHAR(10)", columns(cache, "t"));
		// With write mode 4, only the new row is left after the schema changes.
		assertEquals("1|Ann Lee|Bergen|A7", dump(cache, "t"));
	}

	@Test
	void oneColumnRenamedAndResizedInOneRunKeepsItsValues() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		ColumnInfo id = col("id", "id", Types.INTEGER, 10, true);
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(new ColumnInfo[] { id, col("displayName", "displayName", Types.VARCHAR, 10, false) },
				new Object[] { 1, "Adatum" }), T, new TransferOptions());
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(new ColumnInfo[] { id, col("displayName", "customerName", Types.VARCHAR, 60, false) },
				new Object[] { 2, "Relecloud" }), T, new TransferOptions());
		assertEquals("id INTEGER, customerName VARCHAR(60)", columns(cache, "t"));
		// Row 1 keeps "Adatum" even though its column was renamed and resized in the same run.
		assertEquals("1|Adatum;2|Relecloud", dump(cache, "t"));
	}

	@Test
	void writeModes() throws Exception {
		ColumnInfo[] cols = { col("id", "id", Types.INTEGER, 10, true), col("v", "v", Types.VARCHAR, 10, false) };
		// Indexed by write mode, with index 0 unused. Existing rows are 1|a and 2|b, and the new
		// ones are 2|B and 3|C. Modes 1 to 3 update 2 and add 3. Mode 4 leaves only the new rows.
		// Mode 5 updates 2 and does not add 3.
		String[] expected = { "", "1|a;2|B;3|C", "1|a;2|B;3|C", "1|a;2|B;3|C", "2|B;3|C", "1|a;2|B" };
		for (int mode = 1; mode <= 5; mode++) {
			CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
			new TableSchemaSynchronizer(cache, null, 100).execute(rows(cols, new Object[] { 1, "a" }, new Object[] { 2, "b" }), T, new TransferOptions());
			TransferOptions options = new TransferOptions();
			options.writeMode = mode;
			new TableSchemaSynchronizer(cache, null, 100, mode).execute(rows(cols, new Object[] { 2, "B" }, new Object[] { 3, "C" }), T, options);
			assertEquals(expected[mode], dump(cache, "t"), "mode " + mode);
		}
	}

	@Test
	void historyModeAddsSyncColumnsAndRefusesAnIncrementalTable() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		ColumnInfo[] cols = { col("id", "id", Types.INTEGER, 10, true), col("v", "v", Types.VARCHAR, 10, false) };
		TransferOptions history = new TransferOptions();
		history.historyMode = true;
		DbCursor source = new SyncColumnsWrapper(rows(cols, new Object[] { 1, "a" }), true, "v", false, false, false);
		// The wrapper adds five sync columns to the two source columns: 2 + 5 = 7.
		assertEquals(7, source.getColumnCount());
		new TableSchemaSynchronizer(cache, null, 100).execute(source, T, history);
		assertEquals("id INTEGER, v VARCHAR(10), _cdatasync_active BOOLEAN, _cdatasync_start TIMESTAMP, _cdatasync_end TIMESTAMP, "
				+ "_cdatasync_operation VARCHAR(100), _cdatasync_version VARCHAR(100)", columns(cache, "t"));
		assertEquals("1|a|1|", dump(cache, "t").substring(0, 6));
		assertEquals("|I|a", dump(cache, "t").replaceAll("^.*\\|\\d+\\|null", ""));
		// a second run keeps the history; an incremental run is refused without DropExisting
		new TableSchemaSynchronizer(cache, null, 100).execute(new SyncColumnsWrapper(rows(cols, new Object[] { 2, "b" }), true, "v", false, false, false), T, history);
		assertEquals(2, dump(cache, "t").split(";").length);
		// A plain run on a table filled in history mode is refused.
		Exception e = assertThrows(Exception.class, () -> new TableSchemaSynchronizer(cache, null, 100).execute(rows(cols), T, new TransferOptions()));
		assertEquals("This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication.", e.getMessage());

		SortOption plain = new SortOption(null, null, "plain");
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(cols, new Object[] { 1, "a" }), plain, new TransferOptions());
		e = assertThrows(Exception.class, () -> new TableSchemaSynchronizer(cache, null, 100).execute(
				new SyncColumnsWrapper(rows(cols), true, "v", false, false, false), plain, history));
		// The reverse case is refused too: history mode on a table filled without it.
		assertEquals("This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode.", e.getMessage());
		history.forceDrop = true;
		// forceDrop lets the table switch to history mode, which adds the sync columns.
		new TableSchemaSynchronizer(cache, null, 100).execute(new SyncColumnsWrapper(rows(cols), true, "v", false, false, false), plain, history);
		assertTrue(columns(cache, "plain").endsWith("_cdatasync_version VARCHAR(100)"));
	}

	@Test
	void secondRunUsesTheColumnsLeftAfterADrop() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		ColumnInfo[] cols = { col("id", "id", Types.INTEGER, 10, true), col("v", "v", Types.VARCHAR, 10, false), col("old", "old", Types.INTEGER, 10, false) };
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(cols, new Object[] { 1, "a", 7 }), T, new TransferOptions());
		TableSchemaSynchronizer sync = new TableSchemaSynchronizer(cache, null, 100);
		TransferOptions options = new TransferOptions();
		options.keepState = true;
		// Only the first two columns are sent, so old is dropped, while row 1 keeps its values.
		sync.execute(rows(Arrays.copyOf(cols, 2), new Object[] { 2, "b" }), T, options);
		assertEquals("id INTEGER, v VARCHAR(10)", columns(cache, "t"));
		// keepState leaves the synchronizer's state holding the two remaining columns.
		assertEquals(2, sync.state.columns.length);
		assertEquals("1|a;2|b", dump(cache, "t"));
	}

	@Test
	void backupTableKeptWithStateThenDropped() throws Exception {
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		ColumnInfo[] cols = { col("id", "id", Types.INTEGER, 10, true), col("v", "v", Types.VARCHAR, 10, false) };
		new TableSchemaSynchronizer(cache, null, 100).execute(rows(cols, new Object[] { 1, "a" }), T, new TransferOptions());
		TransferOptions options = new TransferOptions();
		// This combination of backup mode, permission bit 1 and keepState copies the earlier
		// contents to the backup table, and t then holds only the new row.
		options.backupMode = 1;
		options.permissions |= 1;
		options.keepState = true;
		TableSchemaSynchronizer sync = new TableSchemaSynchronizer(cache, null, 100);
		sync.execute(rows(cols, new Object[] { 2, "b" }), T, options);
		assertEquals("1|a", dump(cache, "t_cdata_backup_table_"));
		assertEquals("2|b", dump(cache, "t"));
		options.keepState = false;
		// With keepState off, the next run drops the backup table and adds row 3 beside row 2.
		sync.execute(rows(cols, new Object[] { 3, "c" }), T, options);
		assertThrows(java.sql.SQLException.class, () -> dump(cache, "t_cdata_backup_table_"));
		assertEquals("2|b;3|c", dump(cache, "t"));
	}

	@Test
	void sourceTypeTheCacheCannotHold() throws Exception {
		ColumnInfo[] cols = { col("id", "id", Types.INTEGER, 10, true), col("shape", "shape", Types.STRUCT, 0, false) };
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> new TableSchemaSynchronizer(new CacheProvider("jdbc:sqlite::memory:"), null, 100).execute(rows(cols), T, new TransferOptions()));
		// A STRUCT column is refused before any table is created, and the message names the type.
		assertEquals("The cache can't hold a value of the type STRUCT.", e.getMessage());
	}

	@Test
	void rendersSelectForSqliteAndPagesForOracle() throws Exception {
		String sql = "SELECT id, v FROM t WHERE v = 'it''s' AND (id > 1 OR v IS NULL) ORDER BY id DESC LIMIT 5 OFFSET 2";
		DatabaseConnection sqlite = DatabaseConnection.forName("sqlite");
		sqlite.applyLimitOption(Settings.fromSql(sql).getLimitOption());
		String rendered = sqlite.renderDefault();
		// Identifiers get double quotes, the doubled quote inside the literal is kept, and the
		// whole WHERE clause is wrapped in parentheses.
		assertEquals("SELECT \"id\", \"v\" FROM \"t\" WHERE (\"v\" = 'it''s' AND (\"id\" > 1 OR \"v\" IS NULL)) ORDER BY \"id\" DESC LIMIT 5 OFFSET 2", rendered);
		CacheProvider cache = new CacheProvider("jdbc:sqlite::memory:");
		cache.execute("CREATE TABLE t (id INTEGER, v VARCHAR(10))");
		// Running the rendered text on a real SQLite table shows that SQLite accepts it.
		cache.connection.createStatement().executeQuery(rendered).close();

		OracleDialect oracle = new OracleDialect();
		// no Oracle server here: the Oracle text runs on H2 in its Oracle mode
		java.sql.Statement h2 = java.sql.DriverManager.getConnection("jdbc:h2:mem:o;MODE=Oracle").createStatement();
		h2.execute("CREATE TABLE T (\"id\" INT PRIMARY KEY, \"name\" VARCHAR(10))");
		h2.execute(oracle.buildMergeStatement("T", "(SELECT 1 \"id\", 'x' \"name\" FROM dual)", List.of("id", "name"), new int[] { 0 }));
		// The second merge with the same id updates the row instead of inserting a duplicate, so
		// name reads y.
		h2.execute(oracle.buildMergeStatement("T", "(SELECT 1 \"id\", 'y' \"name\" FROM dual)", List.of("id", "name"), new int[] { 0 }));
		ResultSet paged = h2.executeQuery(oracle.buildQuery(Settings.fromSql("SELECT * FROM T LIMIT 10")));
		assertEquals(true, paged.next());
		assertEquals("y", paged.getString("name"));
		// With OFFSET 20 and LIMIT 10, rows are kept from ROW_NUMBER 21 to 20 + 10 = 30. Without
		// an offset, only the upper bound 10 is written.
		assertEquals("SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT * FROM \"T\") \"SQL\" ) WHERE \"ROW_NUMBER\" > 20 and \"ROW_NUMBER\" <= 30",
				oracle.buildQuery(Settings.fromSql("SELECT * FROM T LIMIT 10 OFFSET 20")));
		assertEquals("SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM (SELECT * FROM \"T\") \"SQL\" ) WHERE \"ROW_NUMBER\" <= 10",
				oracle.buildQuery(Settings.fromSql("SELECT * FROM T LIMIT 10")));
		// Key index 0 selects id for the ON clause. The other columns are updated when a row
		// matches, every column is inserted when none does, and the table name and source text are
		// used exactly as passed.
		assertEquals("MERGE INTO T A USING (SELECT 1 id, 'x' name FROM dual) B ON (A.\"id\"=B.\"id\") WHEN MATCHED THEN UPDATE SET A.\"name\"=B.\"name\" "
				+ "WHEN NOT MATCHED THEN INSERT (\"id\",\"name\") VALUES (B.\"id\",B.\"name\")",
				oracle.buildMergeStatement("T", "(SELECT 1 id, 'x' name FROM dual)", List.of("id", "name"), new int[] { 0 }));
	}
}
