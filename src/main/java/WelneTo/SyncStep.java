package WelneTo;

/** A step of replication: writes a cursor's rows into a table of the cache. */
interface SyncStep {
	/**
	 * Writes the cursor's rows into the table as the options say; failures are thrown, not
	 * returned.
	 */
	TransferResult execute(DbCursor cursor, SortOption table, TransferOptions options) throws Exception;
}
