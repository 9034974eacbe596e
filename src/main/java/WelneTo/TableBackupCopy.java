package WelneTo;

/** Moves a table that is to be made anew to its backup table; on failure, moves it back. */
class TableBackupCopy extends BackupTableTask {
	TableBackupCopy(CacheProvider connection, boolean useTransaction, Logger log) {
		super(connection, useTransaction, log);
	}

	@Override
	public void process(SortOption table, TransferOptions config) throws Exception {
		backupTable = backupTableFor(table);
		// Any table already under the backup name is dropped so the rename can take that name.
		SchemaUtils.dropTable(connection, backupTable);
		connection.execute("ALTER TABLE " + table.quote('"', '"') + " RENAME TO \"" + backupTable.getName() + "\"");
		// Bit 2 marks the table as moved; processTable moves it back only while that bit is set.
		stepFlags |= 2;
	}

	@Override
	public void processTable(SortOption table) throws Exception {
		if (hasStepFlag(2)) {
			SchemaUtils.dropTable(connection, table);
			connection.execute("ALTER TABLE " + backupTable.quote('"', '"') + " RENAME TO \"" + table.getName() + "\"");
			// Setting the flags to 1 clears bit 2, so a second call does not move the table again.
			stepFlags = 1;
		}
	}
}

/** Copies a table's rows to its backup table before the table is emptied; on failure, copies them back. */
class TableBackupTruncate extends BackupTableTask {
	TableBackupTruncate(CacheProvider connection, boolean useTransaction, Logger log) {
		super(connection, useTransaction, log);
	}

	@Override
	public void process(SortOption table, TransferOptions config) throws Exception {
		backupTable = backupTableFor(table);
		// A backup left from an earlier run is dropped before the new copy is made.
		SchemaUtils.dropTable(connection, backupTable);
		connection.execute("CREATE TABLE " + backupTable.quote('"', '"') + " AS SELECT * FROM " + table.quote('"', '"'));
		// Bit 2 is set only after the copy exists, so processTable never restores from a missing
		// backup.
		stepFlags |= 2;
	}

	@Override
	public void processTable(SortOption table) throws Exception {
		if (hasStepFlag(2)) {
			// The table is emptied and then refilled from the backup; both statements go in one
			// execute call.
			connection.execute("DELETE FROM " + table.quote('"', '"') + "; INSERT INTO " + table.quote('"', '"') + " SELECT * FROM " + backupTable.quote('"', '"'));
		}
	}
}
