package WelneTo;

/** The settings of one replication run (TableSchemaSynchronizer). */
class TransferOptions {
	/** 1 check the schema on every run, 2 write in the write modes, 4 copy rows as they are. */
	public int options = 2;
	/** 1 the table's rows are all replaced: an existing table is emptied first. */
	public int requirements;
	/** 1 drop the table, 2 add, 4 drop, 8 rename, 16 resize and 32 retype columns. */
	public int permissions = 2 | 4 | 8 | 16 | 32;
	public boolean useTransaction;
	/**
	 * Empty by default, not null.
	 */
	public String[] excludedNames = new String[0];
	public int passes = 2;
	public boolean keepState;
	/** The write mode asked for (0: the synchronizer's own, optimized). */
	public int writeMode;
	/** The rows keep their history in the _cdatasync_ columns (SyncColumnsWrapper). */
	public boolean historyMode;
	/** DropExisting: in history mode the existing table is made anew (else it is kept). */
	public boolean forceDrop;
	/** 0 drop a table to be replaced, else move it to its backup table (BackupTableTask). */
	public int backupMode;
	public int lengthMultiplier = 1;
	public int notNullMode;
	public boolean ignoreCase = true;
	public boolean bulkWrite;
	public boolean forceRebuild;
	public int primaryKeyPolicy;

	/**
	 * Each of these tests is true when any bit of its argument is set, so hasOption(1 | 4) holds
	 * if either bit is on.
	 */
	boolean hasOption(int option) {
		return (options & option) != 0;
	}

	boolean requires(int requirement) {
		return (requirements & requirement) != 0;
	}

	/**
	 * allows(1) is false by default, because the default permissions leave out bit 1 (drop the
	 * table).
	 */
	boolean allows(int permission) {
		return (permissions & permission) != 0;
	}
}
