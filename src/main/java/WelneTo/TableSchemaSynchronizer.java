/*
 * Keeps a destination cache table's schema in line with the columns of a source cursor, then
 * copies the cursor's rows into that table. execute lazily creates a TableState and, on the first
 * call or when option 1 is set, runs ensureTableColumns inside a schema-change bracket: it reads
 * the table's columns, then creates, drops, backs up or alters them, or in mode 4 merges them in
 * memory, before filterColumns trims the result. The cursor's columns are then mapped onto that
 * list. transferWithDuplicateUpdates picks a RowTransfer by mode, runs it, and replays any rows it
 * reports as duplicates through an update transfer. Schema statements are built as command
 * objects, rendered to SQL, logged and run through the cache provider, while TableState carries
 * columns, indexes, backup and created/truncated flags between calls until keepState is false.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance holds one TableState at a time, so one instance serves one table per run; the
 * state is cleared at the end of execute unless options.keepState is set.
 */
class TableSchemaSynchronizer implements SyncStep {
  protected CacheProvider cacheProvider;
  protected Logger logger;
  /**
   * Passed unchanged to every RowTransfer that createTransfer builds.
   */
  protected int batchSize;
  /**
   * Null between runs. It is created on the first execute, and its columns stay cached so later
   * calls can skip the schema work until keepState is false.
   */
  protected TableState state;
  /**
   * Mode used when no override is set. The short constructor passes 1, which createTransfer maps
   * to UpdateMergeTransfer when option 2 is on.
   */
  private int baseMode;
  /**
   * Zero means no override. Any other value replaces baseMode in getMode.
   */
  private int modeOverride;
  /**
   * Built lazily by getTypeMismatchKind. The order of the list, not the numeric value of each
   * code, decides which type is wider.
   */
  private List<Integer> integerTypeRank;
  private List<Integer> floatTypeRank;

  /**
   * Delegates with baseMode 1 and no override.
   */
  public TableSchemaSynchronizer(CacheProvider cacheProvider, Logger logger, int batchSize) {
    this(cacheProvider, logger, batchSize, 1);
  }

  public TableSchemaSynchronizer(CacheProvider cacheProvider, Logger logger, int batchSize, int baseMode) {
    this.cacheProvider = cacheProvider;
    this.logger = logger;
    this.batchSize = batchSize;
    this.baseMode = baseMode;
    this.modeOverride = 0;
    this.state = null;
  }

  /**
   * For example, with baseMode 1 and modeOverride 0 this returns 1. After setModeOverride(5) it
   * returns 5, and setting the override back to 0 restores 1.
   */
  public int getMode() {
    if (this.modeOverride == 0)
      return this.baseMode; 
    return this.modeOverride;
  }

  /**
   * Takes effect on the next getMode call, so it changes the transfer class only for transfers
   * created after it is set.
   */
  public void setModeOverride(int modeOverride) {
    this.modeOverride = modeOverride;
  }

  @Override
  public TransferResult execute(DbCursor cursor, SortOption table, TransferOptions options) throws Exception {
    if (this.state == null)
      this.state = new TableState(); 
    TransferResult transferResult = new TransferResult();
    // Schema work runs only when no columns are cached yet or when option 1 asks for it again.
    // Otherwise the columns from an earlier call are reused as they are.
    if (this.state.columns == null || options.hasOption(1)) {
      ColumnInfo[] columns = cursor.getColumns();
      // The auto-commit flag is read before beginSchemaChange, so the finally block can put back
      // the caller's setting whether the schema change succeeds or fails.
      boolean autoCommit = this.cacheProvider.isAutoCommit();
      try {
        SchemaUtils.beginSchemaChange(this.cacheProvider, true, options.useTransaction, this.logger);
        // ensureTableColumns may create, drop, back up or alter the table, and it returns the
        // table's columns as they stand afterwards.
        columns = ensureTableColumns(this.state, table, columns, options);
        // The column list is filtered once and stored. Later calls reuse this stored list, so
        // exclusions take effect only on a schema pass.
        this.state.columns = filterColumns(columns, options.excludedNames, this.logger);
        SchemaUtils.endSchemaChange(this.cacheProvider, true, options.useTransaction, this.logger);
      } catch (Exception exception) {
        // Runs the failure path of the schema bracket before the original exception is rethrown,
        // so the caller still sees the real cause.
        SchemaUtils.failSchemaChange(this.cacheProvider, true, options.useTransaction, this.logger, exception);
        throw exception;
      } finally {
        SchemaUtils.restoreAutoCommit(this.cacheProvider, autoCommit);
      } 
    } 
    // Recomputed on every call, even when the columns are cached. Each entry is either -1 or an
    // index into state.columns, as the duplicate handling below relies on.
    this.state.columnIndexes = this.cacheProvider.mapColumns(cursor.getColumns(), this.state.columns, options);
    // With passes of 1 or less no rows move, and the empty TransferResult created above is
    // returned.
    if (options.passes > 1)
      transferResult = transferWithDuplicateUpdates(cursor, table, options); 
    // Without keepState, any backup table is dropped and the state discarded, so the next execute
    // starts with a fresh schema pass.
    if (!options.keepState) {
      if (this.state.backup != null) {
        this.state.backup.dropBackupTable(table);
        this.state.backup = null;
      } 
      this.state = null;
    } 
    return transferResult;
  }

  /**
   * Requires state.columns and state.columnIndexes to be set by execute. Any exception restores
   * the table through the backup task, when one exists, before it is rethrown.
   */
  protected TransferResult transferWithDuplicateUpdates(DbCursor cursor, SortOption table, TransferOptions options) throws Exception {
    int mode = getMode();
    // Truncation happens only for a table that existed and was not created in this run, and never
    // in mode 4. A freshly created table is already empty.
    if (4 != mode && options.requires(1) && this.state.tableExisted && !this.state.tableCreated)
      truncateTable(this.state, table, options); 
    try {
      // Only in write mode 0 with option 2 may the mode be narrowed, for example to insert-only on
      // a new or truncated table.
      if (options.hasOption(2) && options.writeMode == 0)
        mode = optimizeAction(this.logger, table, this.state, mode, options); 
      RowTransfer rowTransfer = createTransfer(options, mode);
      rowTransfer.setOwner(this);
      TransferResult transferResult = rowTransfer.transfer(cursor, table, this.state.columns, this.state.columnIndexes, options);
      // Rows the first transfer reported as duplicates. Only Object[] values are replayed, so
      // other entries and null entries are ignored.
      HashMap duplicates = rowTransfer.getDuplicates();
      if (duplicates != null && duplicates.size() > 0) {
        Long startTime = Long.valueOf(System.currentTimeMillis());
        boolean hasDuplicates = false;
        ArrayList<ColumnInfo> mappedList = new ArrayList<>();
        // Builds the column list in the cursor's order from the mapped indexes. For example,
        // indexes [2, -1, 0] give [columns[2], columns[0]], which is the shape of each duplicate
        // row.
        for (int i = 0; i < this.state.columnIndexes.length; i++) {
          if (this.state.columnIndexes[i].intValue() != -1)
            mappedList.add(this.state.columns[this.state.columnIndexes[i].intValue()]); 
        } 
        ColumnInfo[] mappedColumns = new ColumnInfo[mappedList.size()];
        for (int i = 0; i < mappedList.size(); i++)
          mappedColumns[i] = mappedList.get(i); 
        // The buffer acts as a cursor over the collected duplicates, so the second transfer can
        // read them the same way it reads the source.
        RowBuffer rowBuffer = new RowBuffer(mappedColumns, ((DbInfo) this.cacheProvider.metadata).getColumnTypes());
        for (Object object : duplicates.values()) {
          if (object != null && object instanceof Object[]) {
            rowBuffer.add((Object[])object);
            hasDuplicates = true;
          } 
        } 
        if (hasDuplicates) {
          if (this.logger != null)
            this.logger.log(2, LogLevels.TRANSFER.category(this.cacheProvider.getProviderId()), "Begin updating duplicate rows."); 
          SchemaOptions schemaOptions = this.cacheProvider.getOptions();
          // When the provider's excluded names include UPDATE and write mode is not 3, duplicates
          // go through mode 5, which is UpdateOnlyTransfer with option 2. Otherwise they use mode
          // 1, the update-merge transfer.
          if (options.writeMode != 3 && schemaOptions.excludedNames != null && StringUtils.contains(schemaOptions.excludedNames, "UPDATE", true)) {
            rowTransfer = createTransfer(options, 5);
          } else {
            rowTransfer = createTransfer(options, 1);
          } 
          rowTransfer.setOwner(this);
          // The result of this second pass is not merged into transferResult. Only the first
          // pass's counts are returned.
          rowTransfer.transfer(rowBuffer, table, this.state.columns, this.state.columnIndexes, options);
        } 
        long currentTimeMillis = System.currentTimeMillis();
        if (this.logger != null)
          this.logger.log(2, LogLevels.TRANSFER.category(this.cacheProvider.getProviderId()), "Completed updating Duplicate Rows. Elapsed time: {0}ms", new Object[] { Long.valueOf(currentTimeMillis - startTime.longValue()) }); 
      } 
      // A failed commit is only logged, so rows already sent are still reported as transferred.
      if (options.useTransaction)
        try {
          this.cacheProvider.commit();
        } catch (Exception exception) {
          if (this.logger != null)
            this.logger.log(2, LogLevels.TRANSFER.category(this.cacheProvider.getProviderId()), "Commit the cleanup actions is failed. Error:" + StringUtils.getErrorMessage(exception)); 
        }  
      return transferResult;
    } catch (Exception exception) {
      // The original exception is rethrown after processTable, so the backup step cannot hide the
      // failure.
      if (this.state.backup != null)
        this.state.backup.processTable(table); 
      throw exception;
    } 
  }

  /**
   * Returns the columns to use as the target list. Depending on options and provider support, it
   * may create, drop, back up or alter the table on the way, and it records in tableState whether
   * the table existed or was created.
   */
  protected ColumnInfo[] ensureTableColumns(TableState tableState, SortOption table, ColumnInfo[] sourceColumns, TransferOptions options) throws Exception {
    ColumnInfo[] existingColumns;
    try {
      // A failed lookup is treated the same as a missing table, so the create path below is taken.
      existingColumns = this.cacheProvider.getColumns(table.getSchema(), table.getCatalog(), table.getName(), null);
    } catch (Exception exception) {
      existingColumns = null;
    } 
    if (existingColumns != null && existingColumns.length > 0) {
      // Every returned column must share the first column's schema, comparing with
      // case-sensitivity off. Two schemas that each hold the table stop the run, because later
      // statements would name the table ambiguously.
      String schema = existingColumns[0].getSchema();
      for (ColumnInfo column : existingColumns) {
        if (!SyncColumnsWrapper.sameName(schema, column.getSchema(), false))
          throw new RuntimeException("Multiple schemas '" + schema + "', '" + column.getSchema() + "' contain a table '" + table.getName() + "'. There is no schema specified, please write it in the replication SQL or set the connection property 'DestinationSchema'."); 
      } 
    } 
    // In history mode, a forced drop or option 1 means the table is rebuilt from the source
    // columns.
    boolean recreateHistory = options.historyMode && (options.forceDrop || options.requires(1));
    try {
      if (options.historyMode) {
        boolean tableExists = existingColumns != null && existingColumns.length > 0;
        boolean historyColumns = tableExists && hasSyncColumns(existingColumns);
        // A missing table in history mode is created directly. Its columns are then read back so
        // the types are those the provider actually stored.
        if (!tableExists) {
          table = createTable(table, SchemaUtils.normalize(sourceColumns, this.cacheProvider), options);
          return this.cacheProvider.getColumns(table.getSchema(), table.getCatalog(), table.getName(), null);
        } 
        // A table that already has the sync columns is reused as it stands unless a rebuild was
        // asked for.
        if (historyColumns && !recreateHistory)
          return existingColumns; 
        // A table without the sync columns cannot switch to history mode in place, so the run
        // stops unless a rebuild is requested.
        if (!historyColumns && !recreateHistory)
          throw new Exception("This table has been previously replicated with History Mode off. Set DropExisting to true to start using history mode."); 
        if (recreateHistory) {
          dropTable(table);
          table = createTable(table, SchemaUtils.normalize(sourceColumns, this.cacheProvider), options);
          return this.cacheProvider.getColumns(table.getSchema(), table.getCatalog(), table.getName(), null);
        } 
      } 
    } catch (Exception exception) {
      throw exception;
    } 
    // From here only non-history runs remain, because each history path above either returns or
    // throws.
    boolean tableExists = (existingColumns != null && existingColumns.length > 0) ? true : false;
    boolean keepExisting = !options.historyMode && !options.forceDrop && !options.requires(1);
    // The reverse of the history check above: a table with sync columns that is to be kept cannot
    // be used for an incremental run.
    if (tableExists && hasSyncColumns(existingColumns) && keepExisting)
      throw new Exception("This table has been previously replicated with History Mode on. Set DropExisting to true to use Incremental Replication."); 
    // Mode 4 never drops, backs up or creates the table here. resolveColumns merges the column
    // lists in memory and alters the table only if the provider supports it.
    if (4 == getMode()) {
      tableState.tableExisted = tableExists;
      return resolveColumns(table, sourceColumns, existingColumns, options);
    } 
    // Option 1 allows replacing an existing table. With backup mode 0 the table is dropped if the
    // provider supports it. Otherwise it is backed up, and in both cases it is then treated as
    // absent so it is created again below.
    if (tableExists && options.allows(1)) {
      if (options.backupMode == 0) {
        if (this.cacheProvider.supports(4)) {
          dropTable(table);
          tableExists = false;
        } else {
          logMessage(2, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Skipped table dropping operation.");
        } 
      } else {
        if (this.state.backup == null)
          tableState.backup = new TableBackupCopy(this.cacheProvider, options.useTransaction, this.logger); 
        logMessage(4, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Backup the table '{0}'", new Object[] { table.getDisplayName() });
        // tableExists becomes false after the backup, so the code below recreates the table.
        tableState.backup.process(table, options);
        tableExists = false;
      } 
    } 
    boolean reload = false;
    // An existing table is altered to match the source, while a missing one is created. Either
    // change sets reload so the stored column list is read back afterwards.
    if (tableExists) {
      if (this.cacheProvider.supports(2)) {
        if (alterColumns(table, sourceColumns, existingColumns, options))
          reload = true; 
      } else {
        logMessage(2, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Skipped table schema alteration operation.");
      } 
    } else if (this.cacheProvider.supports(1)) {
      table = createTable(table, SchemaUtils.normalize(sourceColumns, this.cacheProvider), options);
      reload = true;
      tableExists = true;
      tableState.tableCreated = true;
    } else {
      logMessage(2, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Skipped table creation operation.");
    } 
    // Records whether a table is in place after this step. transferWithDuplicateUpdates checks
    // this before truncating.
    tableState.tableExisted = tableExists;
    if (reload)
      existingColumns = this.cacheProvider.getColumns(table.getSchema(), table.getCatalog(), table.getName(), null); 
    // If nothing could be read back, a provider that cannot create tables falls back to the
    // normalized source columns. Any other case, or one with no source columns, throws.
    if (existingColumns == null || existingColumns.length == 0) {
      if (!this.cacheProvider.supports(1) && sourceColumns != null && sourceColumns.length > 0)
        return SchemaUtils.normalize(sourceColumns, this.cacheProvider); 
      throw new Exception(StringUtils.format("Unable to retrieve the column information of '{0}' table from '{1}' cache provider.", new String[] { table.getName(), this.cacheProvider.getProviderName() }));
    } 
    return existingColumns;
  }

  /**
   * With a nonzero backup mode, the table is first copied by a truncate-style backup task. The
   * truncated flag is set only when the truncate succeeds, and optimizeAction reads that flag to
   * switch to insert-only.
   */
  protected void truncateTable(TableState tableState, SortOption table, TransferOptions options) throws Exception {
    if (options.backupMode != 0) {
      if (tableState.backup == null)
        tableState.backup = new TableBackupTruncate(this.cacheProvider, options.useTransaction, this.logger); 
      logMessage(4, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Backup the table '{0}'", new Object[] { table.getDisplayName() });
      tableState.backup.process(table, options);
      logMessage(4, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Truncate the table '{0}'.", new Object[] { table.getDisplayName() });
    } 
    try {
      SchemaUtils.truncate(this.cacheProvider, table);
      tableState.truncated = true;
    } catch (Exception exception) {
      logMessage(4, LogLevels.TABLE.category(this.cacheProvider.getProviderId()), "Unable to truncate the table '{0}'.", new Object[] { table.getDisplayName() });
      throw exception;
    } 
  }

  /**
   * Needs a table and at least one column, or it throws. For example, a column of type 12 with
   * size 50 and lengthMultiplier 3 is declared with size "150", while other types keep the size
   * set by fromColumn.
   */
  protected SortOption createTable(SortOption table, ColumnInfo[] columns, TransferOptions options) throws Exception {
    if (table != null && columns != null && columns.length >= 1) {
      ColumnList<ColumnDefinition> columnList = new ColumnList<>();
      for (int i = 0; i < columns.length; i++) {
        ColumnDefinition columnDefinition = ColumnDefinitionFactory.fromColumn(columns[i]);
        columnDefinition.hasType = true;
        if (columns[i].getType() == 12 || columns[i].getType() == 1)
          columnDefinition.size = "" + (columns[i].getSize() * options.lengthMultiplier); 
        // notNullMode 1 makes every created column NOT NULL, whatever the source says.
        if (options.notNullMode == 1)
          columnDefinition.nullable = false; 
        columnList.add(columnDefinition);
      } 
      CreateTableCommand createTableCommand = new CreateTableCommand(null);
      createTableCommand.setTable(table);
      createTableCommand.setColumns(columnList);
      DatabaseConnection databaseConnection = DatabaseConnection.forName("Sqlite");
      // The CREATE statement is rendered in the dialect named Sqlite, unlike dropTable, which
      // renders through createDefault.
      RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderQueryOption(createTableCommand)), 1);
      logQuery(this.logger, 4, requestContext.getQuery(), null);
      DbHandle dbHandle = null;
      DbCursor dbCursor = null;
      // The statement is run by opening a request and querying it. Close errors on the cursor and
      // handle are swallowed so they cannot replace an exception from open or query.
      try {
        dbHandle = this.cacheProvider.open(requestContext);
        dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
      } finally {
        if (dbCursor != null)
          try {
            dbCursor.close();
          } catch (Exception exception) {} 
        if (dbHandle != null)
          try {
            dbHandle.close();
          } catch (Exception exception) {} 
      } 
    } else {
      throw new Exception("Lack of table name or the column information for creating table.");
    } 
    return table;
  }

  /**
   * Renders through the default connection. The same open, query and quiet close pattern as
   * createTable runs the statement, and nothing here checks whether the table exists first.
   */
  protected void dropTable(SortOption table) throws Exception {
    DropTableCommand dropTableCommand = new DropTableCommand(null);
    dropTableCommand.setTable(table);
    DatabaseConnection databaseConnection = DatabaseConnection.createDefault();
    databaseConnection.applyQueryOption(dropTableCommand);
    RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderDefault()), 1);
    logQuery(this.logger, 4, requestContext.getQuery(), null);
    DbHandle dbHandle = null;
    DbCursor dbCursor = null;
    try {
      dbHandle = this.cacheProvider.open(requestContext);
      dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
    } finally {
      if (dbCursor != null)
        try {
          dbCursor.close();
        } catch (Exception exception) {} 
      if (dbHandle != null)
        try {
          dbHandle.close();
        } catch (Exception exception) {} 
    } 
  }

  /**
   * Applies the column differences between source and table in a fixed order: adds, then renames,
   * then type or size changes, then drops. Each kind needs its own allows bit (2, 8, 32, 16 and
   * 4). Returns true if any statement ran, and the first failing statement's exception is logged
   * and rethrown.
   */
  protected boolean alterColumns(SortOption table, ColumnInfo[] sourceColumns, ColumnInfo[] existingColumns, TransferOptions options) throws Exception {
    if (sourceColumns == null || existingColumns == null)
      return false; 
    boolean altered = false;
    ColumnComparison columnComparison = diffColumns(sourceColumns, existingColumns, options);
    // With trimValues, all missing columns go into one ALTER statement, and only the first
    // column's name is logged. Otherwise each column is added by its own statement.
    if (this.cacheProvider.getOptions().trimValues && columnComparison.cacheOnlyColumns.length > 0) {
      if (this.logger != null)
        this.logger.log(2, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), "Column [{0}] can't be found in the cache.", new Object[] { ((columnComparison.cacheOnlyColumns[0].getAlias() == null) ? columnComparison.cacheOnlyColumns[0].getName() : columnComparison.cacheOnlyColumns[0].getAlias()) }); 
      // Unlike the other kinds of change, a missing column with add not allowed stops the run
      // instead of being skipped.
      if (!options.allows(2))
        throw ErrorFactory.error("Unable to cache data. The table schema has been modified."); 
      try {
        addColumns(table, columnComparison.cacheOnlyColumns, options.lengthMultiplier);
        if (this.logger != null)
          this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] has been added to the schema.", new Object[] { ((columnComparison.cacheOnlyColumns[0].getAlias() == null) ? columnComparison.cacheOnlyColumns[0].getName() : columnComparison.cacheOnlyColumns[0].getAlias()) }); 
        altered = true;
      } catch (Exception exception) {
        if (this.logger != null)
          this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to add the column [{0}] to the schema. {1}", new Object[] { ((columnComparison.cacheOnlyColumns[0].getAlias() == null) ? columnComparison.cacheOnlyColumns[0].getName() : columnComparison.cacheOnlyColumns[0].getAlias()), StringUtils.getErrorMessage(exception) }); 
        throw exception;
      } 
    } else {
      for (ColumnInfo column : columnComparison.cacheOnlyColumns) {
        if (this.logger != null)
          this.logger.log(2, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), "Column [{0}] can't be found in the cache.", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias() }); 
        if (!options.allows(2))
          throw ErrorFactory.error("Unable to cache data. The table schema has been modified."); 
        try {
          addColumns(table, new ColumnInfo[] { column }, options.lengthMultiplier);
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] has been added to the schema.", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias() }); 
          altered = true;
        } catch (Exception exception) {
          if (this.logger != null)
            this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to add the column [{0}] to the schema. {1}", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias(), StringUtils.getErrorMessage(exception) }); 
          throw exception;
        } 
      } 
    } 
    for (ColumnChange columnChange : columnComparison.changedColumns) {
      // Flag 4 means the source alias differs from the table's column name while the source name
      // matches it, so the column is renamed to the alias.
      if (columnChange.hasFlag(4)) {
        if (this.logger != null)
          this.logger.log(2, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), "Column name [{0}] does not match the name [{1}] found in the cache.", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), columnChange.schemaColumn.getName() }); 
        if (!options.allows(8)) {
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Skip the rename operation for column [{0}].", new Object[] { columnChange.schemaColumn.getName() }); 
          continue;
        } 
        try {
          renameColumn(table, columnChange.schemaColumn, columnChange.cacheColumn);
          // a type or size change of the same column below names it by its new name
          columnChange.schemaColumn.set("ColumnName", columnChange.cacheColumn.getAlias());
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] has been modify from the schema.", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias() }); 
          altered = true;
        } catch (Exception exception) {
          if (this.logger != null)
            this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to modify the column [{0}] from the schema. {1}", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), StringUtils.getErrorMessage(exception) }); 
          throw exception;
        } 
      } 
      // Type and size changes both go through changeColumnType. The else-if means a column flagged
      // for both is altered once, under the type rule and its bit 32.
      if (columnChange.hasFlag(2)) {
        if (this.logger != null)
          this.logger.log(2, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), "Column [{0}] data type ({1}) mismatches to the data type found in the cache ({2}).", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), Integer.valueOf(columnChange.cacheColumn.getType()), Integer.valueOf(columnChange.schemaColumn.getType()) }); 
        if (!options.allows(32)) {
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Skip the data type alteration for column [{0}].", new Object[] { columnChange.schemaColumn.getName() }); 
        } else {
          try {
            changeColumnType(table, columnChange.schemaColumn, columnChange.cacheColumn, options.lengthMultiplier);
            if (this.logger != null)
              this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] data type has been modified from the schema.", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias() }); 
            altered = true;
          } catch (Exception exception) {
            if (this.logger != null)
              this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to modify the column [{0}] data type from the schema. {1}", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), StringUtils.getErrorMessage(exception) }); 
            throw exception;
          } 
        } 
      } else if (columnChange.hasFlag(1)) {
        if (this.logger != null)
          this.logger.log(2, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), "Column [{0}] size ({1}) mismatches the column size found in the cache ({2}).", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), Integer.valueOf(columnChange.cacheColumn.getSize()), Integer.valueOf(columnChange.schemaColumn.getSize()) }); 
        if (!options.allows(16)) {
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Skip the column size alteration for column [{0}].", new Object[] { columnChange.schemaColumn.getName() }); 
        } else {
          try {
            changeColumnType(table, columnChange.schemaColumn, columnChange.cacheColumn, options.lengthMultiplier);
            if (this.logger != null)
              this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] size has been modify from the schema.", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias() }); 
            altered = true;
          } catch (Exception exception) {
            if (this.logger != null)
              this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to modify the column [{0}] size from the schema. {1}", new Object[] { (columnChange.cacheColumn.getAlias() == null) ? columnChange.cacheColumn.getName() : columnChange.cacheColumn.getAlias(), StringUtils.getErrorMessage(exception) }); 
            throw exception;
          } 
        } 
      } 
    } 
    // These are table columns that no source column matched. They are dropped only when bit 4 is
    // allowed.
    for (ColumnInfo column : columnComparison.schemaOnlyColumns) {
      if (this.logger != null)
        this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Column [{0}] in the cache can't be found from the schema.", new Object[] { column.getName() }); 
      if (!options.allows(4)) {
        if (this.logger != null)
          this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Skip the drop column operation for column [{0}].", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias() }); 
      } else {
        try {
          dropColumn(table, column);
          if (this.logger != null)
            this.logger.log(2, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "The column [{0}] has been drop from the schema.", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias() }); 
          altered = true;
        } catch (Exception exception) {
          if (this.logger != null)
            this.logger.log(1, LogLevels.SCHEMA.category(this.cacheProvider.getProviderId()), "Unable to drop the column [{0}] from the schema. {1}", new Object[] { (column.getAlias() == null) ? column.getName() : column.getAlias(), StringUtils.getErrorMessage(exception) }); 
          throw exception;
        } 
      } 
    } 
    return altered;
  }

  /**
   * A size of -1 on a type 12 or 1 column is written as 2147483647. Any other size is multiplied,
   * so for example 40 with multiplier 2 becomes "80".
   */
  protected void addColumns(SortOption table, ColumnInfo[] columns, int lengthMultiplier) throws Exception {
    if (table != null && columns != null && columns.length != 0) {
      ColumnList<ColumnDefinition> columnList = new ColumnList<>();
      for (ColumnInfo column : columns) {
        ColumnDefinition columnDefinition = ColumnDefinitionFactory.fromColumn(column);
        columnDefinition.hasType = true;
        if (column.getType() == 12 || column.getType() == 1) {
          if (column.getSize() == -1) {
            columnDefinition.size = "2147483647";
          } else {
            columnDefinition.size = "" + (column.getSize() * lengthMultiplier);
          } 
        } 
        columnList.add(columnDefinition);
      } 
      // All given columns go into a single ALTER TABLE statement, so one failure rejects the whole
      // batch.
      AddColumnsSpec addColumnsSpec = new AddColumnsSpec(columnList, false, false);
      AlterTableCommand alterTableCommand = new AlterTableCommand(false, addColumnsSpec);
      alterTableCommand.setTable(table);
      DatabaseConnection databaseConnection = DatabaseConnection.forName("Sqlite");
      RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderQueryOption(alterTableCommand)), 1);
      logQuery(this.logger, 2, requestContext.getQuery(), null);
      DbHandle dbHandle = null;
      DbCursor dbCursor = null;
      try {
        dbHandle = this.cacheProvider.open(requestContext);
        dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
      } finally {
        if (dbCursor != null)
          try {
            dbCursor.close();
          } catch (Exception exception) {} 
        if (dbHandle != null)
          try {
            dbHandle.close();
          } catch (Exception exception) {} 
      } 
    } else {
      throw new Exception("Lack of table name or the column information for adding column.");
    } 
  }

  /**
   * The column keeps its current name, and its type comes from newColumn. For type 3, the larger
   * of the old and new precision and scale is kept. For example, an existing precision of 18
   * against a new 10 is written as 18, and the scale is overridden only when the existing scale is
   * larger.
   */
  protected void changeColumnType(SortOption table, ColumnInfo existingColumn, ColumnInfo newColumn, int lengthMultiplier) throws Exception {
    if (table == null || existingColumn == null || newColumn == null)
      throw new Exception("Lack of the table name or the column information for changing column data type or column size or scale."); 
    ColumnList<ColumnDefinition> columnList = new ColumnList<>();
    ColumnDefinition columnDefinition = ColumnDefinitionFactory.fromColumn(newColumn);
    columnDefinition.name = existingColumn.getName();
    // Sizes for types 12 and 1 are multiplied here too, matching the sizes used by createTable and
    // addColumns.
    if (newColumn.getType() == 12 || newColumn.getType() == 1) {
      columnDefinition.size = "" + (newColumn.getSize() * lengthMultiplier);
    } else if (newColumn.getType() == 3) {
      if (existingColumn.getPrecision() > newColumn.getPrecision())
        columnDefinition.size = "" + existingColumn.getPrecision(); 
      if (existingColumn.getScale() > newColumn.getScale())
        columnDefinition.scale = "" + existingColumn.getScale(); 
    } 
    columnList.add(columnDefinition);
    ChangeColumnSpec changeColumnSpec = new ChangeColumnSpec(columnList);
    AlterTableCommand alterTableCommand = new AlterTableCommand(null);
    alterTableCommand.setTable(table);
    alterTableCommand.setChange(changeColumnSpec);
    DatabaseConnection databaseConnection = DatabaseConnection.createDefault();
    databaseConnection.applyQueryOption(alterTableCommand);
    RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderDefault()), 1);
    logQuery(this.logger, 2, requestContext.getQuery(), null);
    DbHandle dbHandle = null;
    DbCursor dbCursor = null;
    try {
      dbHandle = this.cacheProvider.open(requestContext);
      dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
    } finally {
      if (dbCursor != null)
        try {
          dbCursor.close();
        } catch (Exception exception) {} 
      if (dbHandle != null)
        try {
          dbHandle.close();
        } catch (Exception exception) {} 
    } 
  }

  /**
   * Renames from existingColumn's name to newColumn's alias, not to its name, matching the flag 4
   * check in compareColumn.
   */
  protected void renameColumn(SortOption table, ColumnInfo existingColumn, ColumnInfo newColumn) throws Exception {
    if (table == null || existingColumn == null || newColumn == null)
      throw new Exception("Lack of the table name or the column information for changing column name."); 
    ColumnName oldName = new ColumnName(existingColumn.getName());
    ColumnName newName = new ColumnName(newColumn.getAlias());
    RenameColumnSpec renameColumnSpec = new RenameColumnSpec(oldName, newName);
    AlterTableCommand alterTableCommand = new AlterTableCommand(null);
    alterTableCommand.setTable(table);
    alterTableCommand.setChange(renameColumnSpec);
    DatabaseConnection databaseConnection = DatabaseConnection.createDefault();
    databaseConnection.applyQueryOption(alterTableCommand);
    RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderDefault()), 1);
    logQuery(this.logger, 2, requestContext.getQuery(), null);
    DbHandle dbHandle = null;
    DbCursor dbCursor = null;
    try {
      dbHandle = this.cacheProvider.open(requestContext);
      dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
    } finally {
      if (dbCursor != null)
        try {
          dbCursor.close();
        } catch (Exception exception) {} 
      if (dbHandle != null)
        try {
          dbHandle.close();
        } catch (Exception exception) {} 
    } 
  }

  /**
   * Only the column name is used. An empty name throws before any SQL is built.
   */
  protected void dropColumn(SortOption table, ColumnInfo column) throws Exception {
    String name = column.getName();
    if (table == null || StringUtils.isEmpty(name))
      throw new Exception("Lack of the table name or the column name for dropping column."); 
    ColumnDefinition columnDefinition = new ColumnDefinition();
    columnDefinition.name = name;
    ColumnList<ColumnDefinition> columnList = new ColumnList<>();
    columnList.add(columnDefinition);
    DropColumnSpec dropColumnSpec = new DropColumnSpec(columnList, false);
    AlterTableCommand alterTableCommand = new AlterTableCommand(false, dropColumnSpec);
    alterTableCommand.setTable(table);
    DatabaseConnection databaseConnection = DatabaseConnection.forName("Sqlite");
    RequestContext requestContext = new RequestContext(Settings.ofSql(databaseConnection.renderQueryOption(alterTableCommand)), 1);
    logQuery(this.logger, 4, requestContext.getQuery(), null);
    DbHandle dbHandle = null;
    DbCursor dbCursor = null;
    try {
      dbHandle = this.cacheProvider.open(requestContext);
      dbCursor = this.cacheProvider.query(dbHandle, new ExecContext(), 0);
    } finally {
      if (dbCursor != null)
        try {
          dbCursor.close();
        } catch (Exception exception) {} 
      if (dbHandle != null)
        try {
          dbHandle.close();
        } catch (Exception exception) {} 
    } 
  }

  /**
   * Returns 2 only when the source type is wider than the table's type within one ranking, or when
   * the source is type 12, 1 or 2005 and the two types are not in the same ranking. A narrower
   * source, equal types, or an unrelated pair return 0.
   */
  protected int getTypeMismatchKind(ColumnInfo sourceColumn, ColumnInfo existingColumn) {
    int sourceType = sourceColumn.getType();
    int existingType = existingColumn.getType();
    if (this.integerTypeRank == null) {
      this.integerTypeRank = new ArrayList<>();
      // The integer ranking runs narrowest first. For example, source 4 (index 2) against table
      // type 5 (index 1) gives 2, while source 5 against table type 4 gives 0.
      this.integerTypeRank.add(Integer.valueOf(-6));
      this.integerTypeRank.add(Integer.valueOf(5));
      this.integerTypeRank.add(Integer.valueOf(4));
      this.integerTypeRank.add(Integer.valueOf(-5));
      this.integerTypeRank.add(Integer.valueOf(3));
    } 
    if (this.floatTypeRank == null) {
      this.floatTypeRank = new ArrayList<>();
      this.floatTypeRank.add(Integer.valueOf(6));
      this.floatTypeRank.add(Integer.valueOf(8));
    } 
    if (sourceType != existingType)
      if (this.integerTypeRank.contains(Integer.valueOf(sourceType)) && this.integerTypeRank.contains(Integer.valueOf(existingType))) {
        if (isRankGreater(sourceType, existingType, this.integerTypeRank))
          return 2; 
      } else if (this.floatTypeRank.contains(Integer.valueOf(sourceType)) && this.floatTypeRank.contains(Integer.valueOf(existingType))) {
        if (isRankGreater(sourceType, existingType, this.floatTypeRank))
          return 2; 
      } else if (sourceType == 12 || sourceType == 1 || sourceType == 2005) {
        return 2;
      }  
    return 0;
  }

  /**
   * Compares only columns of the same type, returning 1 when the source needs more room. A
   * provider type flagged as size- or precision-ignorable returns 0.
   */
  protected int getSizeMismatchKind(ColumnInfo sourceColumn, ColumnInfo existingColumn, int lengthMultiplier, DataTypeInfo dataTypeInfo) {
    int sourceType = sourceColumn.getType();
    int existingType = existingColumn.getType();
    if (sourceType != existingType)
      return 0; 
    switch (sourceType) {
      case 1:
      case 12:
        if (sourceColumn.getSize() == -1)
          break; 
        // The table's size is divided by the multiplier using integer division. For example, a
        // source size of 100 against a table size of 300 with multiplier 4 compares 100 > 75,
        // giving 1. A source size of -1 is never flagged.
        if (sourceColumn.getSize() > existingColumn.getSize() / lengthMultiplier) {
          if (dataTypeInfo != null && dataTypeInfo.sizeIgnorable)
            return 0; 
          return 1;
        } 
        break;
      case 3:
        if (sourceColumn.getPrecision() > existingColumn.getPrecision() || sourceColumn.getScale() > existingColumn.getScale()) {
          if (dataTypeInfo != null && dataTypeInfo.precisionIgnorable)
            return 0; 
          return 1;
        } 
        break;
      case 93:
      case 92:
        if (sourceColumn.getScale() > existingColumn.getScale()) {
          if (dataTypeInfo != null && dataTypeInfo.precisionIgnorable)
            return 0; 
          return 1;
        } 
        break;
      case 8:
      case 6:
        if (sourceColumn.getPrecision() > existingColumn.getPrecision()) {
          if (dataTypeInfo != null && dataTypeInfo.precisionIgnorable)
            return 0; 
          return 1;
        } 
        break;
    } 
    return 0;
  }

  /**
   * Builds a ColumnChange whose flags are ORed together: 4 for a rename, 2 for a type change and 1
   * for a size change. Exceptions while resolving the provider type are swallowed, leaving
   * dataTypeInfo null, and the comparison then runs without the ignorable checks.
   */
  protected ColumnChange compareColumn(ColumnInfo sourceColumn, ColumnInfo existingColumn, TransferOptions options) {
    int changeFlags = 0;
    String sourceName = sourceColumn.getName();
    String sourceAlias = sourceColumn.getAlias();
    String existingName = existingColumn.getName();
    // A rename is flagged only when the source's real name matches the column and its alias does
    // not. Case is ignored when options.ignoreCase is true.
    if (!SyncColumnsWrapper.sameName(sourceAlias, existingName, !options.ignoreCase) && SyncColumnsWrapper.sameName(sourceName, existingName, !options.ignoreCase))
      changeFlags |= 4; 
    DataTypeInfo dataTypeInfo = null;
    String typeName = null;
    try {
      // A type 93 column not marked as local date-time is resolved under the name TIMESTAMP_TZ.
      // Other columns use their extended type when that attribute parses, and their plain type
      // otherwise.
      if (existingColumn.getType() == 93 && !StringUtils.toBoolean(existingColumn.getAttribute("IsLocalDateTime"), false)) {
        typeName = "TIMESTAMP_TZ";
      } else {
        int extendedType = StringUtils.toInt(existingColumn.getAttribute("RealDbExtendDataType"), -1);
        typeName = (extendedType == -1) ? CacheProvider.typeNameOf(existingColumn.getType()) : CacheProvider.typeNameOf(extendedType);
      } 
    } catch (ODataException notFoundException) {
      int extendedType = -1;
      try {
        extendedType = StringUtils.toInt(existingColumn.getAttribute("RealDbExtendDataType"), -1);
      } catch (Exception exception) {}
      typeName = (extendedType == -1) ? CacheProvider.typeNameOf(existingColumn.getType()) : CacheProvider.typeNameOf(extendedType);
    } 
    try {
      boolean unsigned = StringUtils.toBoolean(existingColumn.getAttribute("IsUnsigned"), false);
      dataTypeInfo = this.cacheProvider.resolveType(typeName, existingColumn.getSize(), existingColumn.getPrecision(), existingColumn.getScale(), unsigned);
      // When the source is type 3 but the provider type differs, the source column is replaced by
      // one of a type the provider can hold before comparing. For example, precision 0 becomes
      // VARCHAR 129, and precision 40 with scale 2 above maxPrecision 38 becomes VARCHAR 42.
      if (sourceColumn.getType() == 3 && dataTypeInfo.typeCode != 3) {
        String replacementType = null;
        int replacementSize = -1;
        StringUtils.toInt(dataTypeInfo.defaultPrecision, 38);
        int maxPrecision = StringUtils.toInt(dataTypeInfo.maxPrecision, 38);
        if (sourceColumn.getPrecision() <= 0) {
          replacementType = "VARCHAR";
          replacementSize = 129;
        } else if (sourceColumn.getPrecision() >= sourceColumn.getScale()) {
          if (sourceColumn.getPrecision() > maxPrecision) {
            replacementType = "VARCHAR";
            replacementSize = Math.abs(sourceColumn.getPrecision()) + 2;
          } 
        } else if (sourceColumn.getPrecision() < sourceColumn.getScale()) {
          if (sourceColumn.getPrecision() < 7) {
            replacementType = "FLOAT";
          } else if (sourceColumn.getPrecision() < 15) {
            replacementType = "DOUBLE";
          } else {
            replacementType = "VARCHAR";
            replacementSize = Math.abs(sourceColumn.getScale()) + 2;
          } 
        } 
        if (replacementType != null) {
          dataTypeInfo = this.cacheProvider.resolveType(replacementType, replacementSize, sourceColumn.getPrecision(), sourceColumn.getScale(), unsigned);
          sourceColumn = new ColumnInfo(sourceColumn.getCatalog(), sourceColumn.getTypeName(), sourceColumn.getRemarks(), sourceColumn.getName(), sourceColumn.getAlias(), dataTypeInfo.typeCode, replacementSize);
        } 
      } 
    } catch (Exception exception) {}
    // When the resolved provider type has kind 2, type and size are not compared, so only a rename
    // flag can be set.
    if (dataTypeInfo == null || dataTypeInfo.kind != 2)
      changeFlags |= getTypeMismatchKind(sourceColumn, existingColumn) | getSizeMismatchKind(sourceColumn, existingColumn, options.lengthMultiplier, dataTypeInfo); 
    return new ColumnChange(sourceColumn, existingColumn, changeFlags);
  }

  protected void logMessage(int level, LogCategory category, String message, Object... args) {
    if (this.logger != null)
      this.logger.log(level, category, message, args); 
  }

  /**
   * Builds a list such as p1='5',id='NULL',p3='x'. The position counter advances for named
   * parameters too, so an unnamed parameter is labelled by its position in the list.
   */
  protected static String formatParameters(ExecContext context) {
    StringBuffer stringBuffer = new StringBuffer();
    if (context != null) {
      int index = 1;
      for (ParamEntry parameter : context) {
        if (stringBuffer.length() > 0)
          stringBuffer.append(","); 
        String name = (parameter.getName() == null) ? ("p" + index) : parameter.getName();
        String value = parameter.getTypedValue() == null ? null : parameter.getTypedValue().asString(null);
        if (value == null)
          value = "NULL"; 
        stringBuffer.append(name).append("=").append("'").append(value).append("'");
        index++;
      } 
    } 
    return stringBuffer.toString();
  }

  /**
   * Nothing is logged when either the logger or the query is null. The argument part is added only
   * when formatParameters returns a non-empty string.
   */
  protected void logQuery(Logger queryLogger, int level, Settings query, ExecContext context) throws ODataException {
    if (queryLogger == null || query == null)
      return; 
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(StringUtils.format("Executing cache query: [{0}]", new Object[] { query.getSql() }));
    String parameters = formatParameters(context);
    if (!StringUtils.isEmpty(parameters))
      stringBuffer.append(" ").append(StringUtils.format("Args: [{0}].", new Object[] { parameters })); 
    queryLogger.log(level, LogLevels.CACHE.category(this.cacheProvider.getProviderId()), stringBuffer.toString());
  }

  /**
   * History mode picks mode 3 when bulkWrite is set and mode 1 otherwise. Only modes 1 and 2 can
   * be narrowed further. A new or truncated table without forceRebuild, or a table with no primary
   * key unless primaryKeyPolicy is 1, becomes mode 3.
   */
  private int optimizeAction(Logger actionLogger, SortOption table, TableState tableState, int mode, TransferOptions options) {
    if (options.historyMode) {
      if (options.bulkWrite)
        return 3; 
      return 1;
    } 
    if (mode != 1 && mode != 2)
      return mode; 
    if (tableState.tableCreated || tableState.truncated)
      if (!options.forceRebuild)
        return 3;  
    boolean hasPrimaryKey = false;
    // Reads the filtered column list from the state, so a key column counts as long as
    // filterColumns kept it, which it does for every primary key.
    for (ColumnInfo column : tableState.columns) {
      if (column.isPrimaryKey()) {
        hasPrimaryKey = true;
        break;
      } 
    } 
    if (!hasPrimaryKey && options.primaryKeyPolicy != 1) {
      if (actionLogger != null)
        actionLogger.log(5, LogLevels.ACTION.category(this.cacheProvider.getProviderId()), "Optimize the action to Insert Only since there's no primary key found in the table '{0}'", new Object[] { table.quote('[', ']') }); 
      return 3;
    } 
    return mode;
  }

  /**
   * Each source column is matched by alias first, then by name. Matched table columns are removed
   * from the builder, so whatever is left becomes schemaOnlyColumns, unmatched sources become
   * cacheOnlyColumns, and only comparisons with nonzero flags are kept.
   */
  private ColumnComparison diffColumns(ColumnInfo[] sourceColumns, ColumnInfo[] existingColumns, TransferOptions options) throws Exception {
    ArrayList<ColumnInfo> missingList = new ArrayList<>();
    ArrayList<ColumnChange> changeList = new ArrayList<>();
    ColumnSetBuilder columnSetBuilder = new ColumnSetBuilder(existingColumns);
    for (ColumnInfo sourceColumn : sourceColumns) {
      int existingIndex = SyncColumnsWrapper.indexOfColumn(existingColumns, sourceColumn.getAlias(), !options.ignoreCase);
      if (existingIndex == -1)
        existingIndex = SyncColumnsWrapper.indexOfColumn(existingColumns, sourceColumn.getName(), !options.ignoreCase); 
      if (existingIndex > -1) {
        ColumnInfo existingColumn = existingColumns[existingIndex];
        ColumnChange columnChange = compareColumn(sourceColumn, existingColumn, options);
        columnSetBuilder.remove(existingColumn);
        if (columnChange.changeFlags > 0)
          changeList.add(columnChange); 
        continue;
      } 
      missingList.add(sourceColumn);
    } 
    ColumnComparison columnComparison = new ColumnComparison();
    columnComparison.cacheOnlyColumns = missingList.toArray(new ColumnInfo[missingList.size()]);
    columnComparison.changedColumns = changeList.toArray(new ColumnChange[changeList.size()]);
    columnComparison.schemaOnlyColumns = columnSetBuilder.build();
    return columnComparison;
  }

  /**
   * With option 2, the mode selects the transfer class, and an unlisted mode throws. Without it,
   * option 4 gives a plain copy, or an update-merge in history mode. If neither option is set, it
   * throws.
   */
  private RowTransfer createTransfer(TransferOptions options, int mode) throws Exception {
    if (options.hasOption(2))
      switch (mode) {
        case 1:
          return new UpdateMergeTransfer(this.cacheProvider, this.logger, this.batchSize);
        case 2:
          return new ReplaceTransfer(this.cacheProvider, this.logger, this.batchSize);
        case 3:
          return new InsertOnlyTransfer(this.cacheProvider, this.logger, this.batchSize);
        case 5:
          return new UpdateOnlyTransfer(this.cacheProvider, this.logger, this.batchSize);
        case 4:
          return new DeleteInsertTransfer(this.cacheProvider, this.logger, this.batchSize);
        default:
          throw new Exception("Unable the transfer rows because the 'Bulk Write Mode' is not supported.");
      }  
    if (options.hasOption(4)) {
      if (options.historyMode)
        return new UpdateMergeTransfer(this.cacheProvider, this.logger, this.batchSize); 
      return new CopyTransfer(this.cacheProvider, this.logger, this.batchSize);
    } 
    throw new Exception("Unable the transfer rows because the 'Bulk Transfer Action' is not supported.");
  }

  /**
   * Mode 4's version of schema sync. It builds the target column list in memory from the table's
   * columns, applying each change the options allow, and then separately alters the real table
   * when the provider supports it. A missing table, or option 1 together with allows(1), returns
   * the normalized source columns instead.
   */
  private ColumnInfo[] resolveColumns(SortOption table, ColumnInfo[] sourceColumns, ColumnInfo[] existingColumns, TransferOptions options) throws Exception {
    if (existingColumns == null || existingColumns.length == 0)
      return SchemaUtils.normalize(sourceColumns, this.cacheProvider); 
    if (options.hasOption(1) && options.allows(1))
      return SchemaUtils.normalize(sourceColumns, this.cacheProvider); 
    ColumnComparison columnComparison = diffColumns(sourceColumns, existingColumns, options);
    ColumnSetBuilder columnSetBuilder = new ColumnSetBuilder(existingColumns);
    for (ColumnInfo column : columnComparison.cacheOnlyColumns) {
      if (!options.allows(2))
        throw ErrorFactory.error("Unable to cache data. The table schema has been modified."); 
      columnSetBuilder.add(column);
    } 
    for (ColumnChange columnChange : columnComparison.changedColumns) {
      if (columnChange.hasFlag(4)) {
        if (!options.allows(8))
          continue; 
        ColumnInfo schemaColumn = columnChange.schemaColumn;
        int index = columnSetBuilder.indexOf(schemaColumn);
        if (index > -1)
          columnSetBuilder.replace(index, ColumnInfo.withValues(schemaColumn, schemaColumn.getCatalog(), schemaColumn.getTableName(), schemaColumn.getSchema(), schemaColumn.getTypeName(), schemaColumn.getRemarks(), columnChange.cacheColumn.getAlias(), columnChange.cacheColumn.getAlias(), schemaColumn.getType(), schemaColumn.getDecimalDigits(), schemaColumn.getSize(), schemaColumn.getPrecision(), schemaColumn.getScale(), schemaColumn.isAutoIncrement(), schemaColumn.isIdentity(), schemaColumn.isNullable(), schemaColumn.isHidden(), schemaColumn.isReadOnly(), schemaColumn.isPrimaryKey(), schemaColumn.isUnique(), schemaColumn.isIndexed(), schemaColumn.isCached())); 
      } 
      // Sizes for types 12 and 1 are multiplied, so a source size of 50 with multiplier 2 gives
      // 100. This is the same rule createTable uses.
      int size = (columnChange.cacheColumn.getType() == 12 || columnChange.cacheColumn.getType() == 1) ? (columnChange.cacheColumn.getSize() * options.lengthMultiplier) : columnChange.cacheColumn.getSize();
      // A type change also carries the source's size, precision and scale. The continue skips the
      // size check, so a type change already covers any size change.
      if (columnChange.hasFlag(2)) {
        if (options.allows(32)) {
          ColumnInfo schemaColumn = columnChange.schemaColumn;
          int index = columnSetBuilder.indexOf(schemaColumn);
          if (index > -1)
            columnSetBuilder.replace(index, ColumnInfo.withValues(schemaColumn, schemaColumn.getCatalog(), schemaColumn.getTableName(), schemaColumn.getSchema(), schemaColumn.getTypeName(), schemaColumn.getRemarks(), schemaColumn.getName(), schemaColumn.getAlias(), columnChange.cacheColumn.getType(), columnChange.cacheColumn.getDecimalDigits(), size, columnChange.cacheColumn.getPrecision(), columnChange.cacheColumn.getScale(), schemaColumn.isAutoIncrement(), schemaColumn.isIdentity(), schemaColumn.isNullable(), schemaColumn.isHidden(), schemaColumn.isReadOnly(), schemaColumn.isPrimaryKey(), schemaColumn.isUnique(), schemaColumn.isIndexed(), schemaColumn.isCached())); 
        } 
        continue;
      } 
      if (columnChange.hasFlag(1) && options.allows(16)) {
        ColumnInfo schemaColumn = columnChange.schemaColumn;
        int index = columnSetBuilder.indexOf(schemaColumn);
        if (index > -1)
          columnSetBuilder.replace(index, ColumnInfo.withValues(schemaColumn, schemaColumn.getCatalog(), schemaColumn.getTableName(), schemaColumn.getSchema(), schemaColumn.getTypeName(), schemaColumn.getRemarks(), schemaColumn.getName(), schemaColumn.getAlias(), schemaColumn.getType(), schemaColumn.getDecimalDigits(), size, schemaColumn.getPrecision(), schemaColumn.getScale(), schemaColumn.isAutoIncrement(), schemaColumn.isIdentity(), schemaColumn.isNullable(), schemaColumn.isHidden(), schemaColumn.isReadOnly(), schemaColumn.isPrimaryKey(), schemaColumn.isUnique(), schemaColumn.isIndexed(), schemaColumn.isCached())); 
      } 
    } 
    for (ColumnInfo column : columnComparison.schemaOnlyColumns) {
      if (options.allows(4))
        columnSetBuilder.remove(column); 
    } 
    // diffColumns runs again inside alterColumns against the same inputs. The in-memory list
    // returned here is built from the table's columns as read before that call.
    if (this.cacheProvider.supports(2))
      alterColumns(table, sourceColumns, existingColumns, options); 
    return columnSetBuilder.build();
  }

  /**
   * Compares positions in the ranking, not the codes themselves. Both values must be in the list,
   * as the callers check first.
   */
  private boolean isRankGreater(int first, int second, List<Integer> ranks) {
    if (ranks.indexOf(Integer.valueOf(first)) > ranks.indexOf(Integer.valueOf(second)))
      return true; 
    return false;
  }

  /**
   * The table is treated as history-mode when any one of the three sync column names is present,
   * compared with case-sensitivity off.
   */
  private boolean hasSyncColumns(ColumnInfo[] columns) {
    for (int i = 0; i < columns.length; i++) {
      String name = columns[i].getName();
      if (SyncColumnsWrapper.sameName(name, "_cdatasync_start", false) || 
        SyncColumnsWrapper.sameName(name, "_cdatasync_end", false) || 
        SyncColumnsWrapper.sameName(name, "_cdatasync_active", false))
        return true; 
    } 
    return false;
  }

  /**
   * Primary keys and excluded names are kept unchanged, and read-only columns are dropped with a
   * log entry. Hidden columns are kept, and every other column is copied with its hidden flag set
   * to true. Null input is returned as null.
   */
  private ColumnInfo[] filterColumns(ColumnInfo[] columns, String[] excludedNames, Logger filterLogger) throws ODataException {
    if (columns == null)
      return columns; 
    ArrayList<ColumnInfo> filtered = new ArrayList<>();
    for (int i = 0; i < columns.length; i++) {
      ColumnInfo column = columns[i];
      if (column.isPrimaryKey() || StringUtils.contains(excludedNames, column.getName(), true)) {
        filtered.add(column);
      } else if (column.isReadOnly()) {
        if (filterLogger != null)
          filterLogger.log(5, LogLevels.TRANSFER, "Discard the readOnly column: " + column.getName()); 
      } else if (column.isHidden()) {
        filtered.add(column);
      } else {
        filtered.add(ColumnInfo.withValues(column, column.getCatalog(), column.getTableName(), column.getSchema(), column.getTypeName(), column.getRemarks(), column.getName(), column.getAlias(), column.getType(), column.getDecimalDigits(), column.getSize(), column.getPrecision(), column.getScale(), column.isAutoIncrement(), column.isIdentity(), column.isNullable(), true, column.isReadOnly(), column.isPrimaryKey(), column.isUnique(), column.isIndexed(), column.isCached()));
      } 
    } 
    return filtered.toArray(new ColumnInfo[0]);
  }

  /**
   * The result of diffColumns. cacheOnlyColumns holds source columns the table lacks,
   * schemaOnlyColumns holds table columns no source column matched, and changedColumns holds
   * matched pairs with nonzero flags.
   */
  class ColumnComparison {
    public ColumnInfo[] cacheOnlyColumns;
    public ColumnInfo[] schemaOnlyColumns;
    public ColumnChange[] changedColumns;
  }

  /**
   * Per-table data kept between execute calls. tableCreated and truncated drive optimizeAction,
   * and tableExisted gates truncation.
   */
  class TableState {
    /**
     * Set when a backup was made. It is dropped at the end of execute without keepState, and used
     * to restore the table when a transfer fails.
     */
    public BackupTableTask backup;
    public ColumnInfo[] columns;
    /**
     * Built by mapColumns, with one entry per cursor column. The value -1 marks a column with no
     * target.
     */
    public Integer[] columnIndexes;
    public boolean tableExisted;
    public boolean tableCreated;
    public boolean truncated;

    public TableState() {
      this.backup = null;
      this.columns = null;
      this.columnIndexes = null;
      this.tableExisted = false;
      this.tableCreated = false;
      this.truncated = false;
    }
  }
}
