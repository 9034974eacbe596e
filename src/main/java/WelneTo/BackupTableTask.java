package WelneTo;

/**
* Base class for all tasks that perform a backup on some table.
* 
*/
abstract class BackupTableTask {
	// input
	protected CacheProvider connection;
	private boolean useTransaction;
	protected Logger log;
	protected SortOption backupTable;
	
	// bit flags of the steps that are currently applicable
	protected int stepFlags;

	/**
	 * Starts with only bit 1 set, so dropBackupTable does nothing until a subclass sets bit 2.
	 */
	public BackupTableTask(CacheProvider connection, boolean useTransaction, Logger log) {
		this.connection = connection;
		this.log = log;
		this.useTransaction = useTransaction;
		stepFlags = 1;
	}

	/**
	* Process some task using a backup table.
	* @param table The table to modify/query.
	*/
    public abstract void process(SortOption table, TransferOptions config) throws Exception;
	
	/**
	* Processes some task using a backup table.
	* @param table The table to modify/query.
	*/
	public abstract void processTable(SortOption table) throws Exception ;
	
	/**
	* Drops the backup table if it exists.
	*/
	public void dropBackupTable(SortOption table) {
		if (!hasStepFlag(2)) {
			return;
		}
		
		// The backup sits beside the source table. For example, table Orders gives
		// Orders_cdata_backup_table_ in the same catalog and schema.
		if (backupTable == null) {
			backupTable = backupTableFor(table);
        }
		
		try {
            // Captured before the schema change so the finally block restores it on success and
            // failure alike.
            boolean isAuto = connection.getAutoCommit();
            
            try {
                SchemaUtils.beginSchemaChange(connection, true, useTransaction, log);
                SchemaUtils.dropTable(connection, backupTable);
                SchemaUtils.endSchemaChange(connection, true, useTransaction, log);
            } catch (Exception ex) {
				SchemaUtils.failSchemaChange(connection, true, useTransaction, log, ex);
                throw ex;
            } finally {
                SchemaUtils.restoreAutoCommit(connection, isAuto);
            }
            
			// Reached only after a successful drop; clearing bit 2 makes a repeat call a no-op.
			stepFlags = 1;
		} catch (Exception ex) {
			// Drop errors are logged, never rethrown. Bit 2 stays set, so a later call tries
			// again.
			if (log != null) {
                log.log(2, LogLevels.TABLE.category(connection.getProviderName()), "Unable to drop the backup table of '{0}'. Error: {1}", table.getFullName(), StringUtils.getErrorMessage(ex));
            }
		}
	}
	
	public boolean hasStepFlag(int flag) {
		// True when any bit of flag is set in stepFlags, so a combined mask matches if one of its
		// steps applies.
		return (flag & stepFlags) > 0;
	}
	
	protected static SortOption backupTableFor(SortOption table) {
		String tableName = table.getName() + "_cdata_backup_table_";
		return SortOption.builder(table.getCatalog(), table.getSchema(), tableName).build();
	}
}
