package WelneTo;

import java.sql.SQLException;

/** The transactions of schema changes in the cache database, and the table operations they wrap. */
class SchemaUtils {
	/**
	 * Pass the same useTransaction to begin, end and fail, so a transaction begun here is always
	 * committed or rolled back.
	 */
	static void beginSchemaChange(CacheProvider cache, boolean schemaChange, boolean useTransaction, Logger log) throws SQLException {
		if (useTransaction) {
			cache.setAutoCommit(false);
		}
	}

	static void endSchemaChange(CacheProvider cache, boolean schemaChange, boolean useTransaction, Logger log) throws SQLException {
		if (useTransaction) {
			cache.commit();
		}
	}

	static void failSchemaChange(CacheProvider cache, boolean schemaChange, boolean useTransaction, Logger log, Exception cause) throws SQLException {
		if (useTransaction) {
			cache.rollback();
		}
	}

	static void restoreAutoCommit(CacheProvider cache, boolean autoCommit) throws SQLException {
		cache.setAutoCommit(autoCommit);
	}

	/** The source columns for a table of the cache; fails on a column whose type the cache can't hold. */
	static ColumnInfo[] normalize(ColumnInfo[] columns, CacheProvider cache) {
		for (ColumnInfo column : columns) {
			// This is called only so that a type the cache can't hold fails; the columns are
			// returned unchanged.
			CacheProvider.typeNameOf(column.getType());
		}
		return columns;
	}

	/** Empties the table (SQLite has no TRUNCATE). */
	static void truncate(CacheProvider cache, SortOption table) throws SQLException {
		// The table name is quoted with double quotes, as in the other statements.
		cache.execute("DELETE FROM " + table.quote('"', '"'));
	}

	static void dropTable(CacheProvider cache, SortOption table) throws Exception {
		DropTableCommand command = new DropTableCommand(null);
		command.setTable(table);
		cache.execute(DatabaseConnection.createDefault().renderQueryOption(command));
	}
}
