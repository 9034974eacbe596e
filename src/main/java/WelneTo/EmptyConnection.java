/*
 * Implements DataConnection as a connection that does nothing. Every metadata query returns a new
 * zero-length array, and unwrap, prepareStatement, executeQuery and executeWithParams return null.
 * Transaction, close, cancel and settings calls change no state, and isReadOnly reports false.
 */
package WelneTo;

class EmptyConnection implements DataConnection {
	@Override
	public DataConnection unwrap() throws Exception {
		// Callers get null here, not this connection.
		return null;
	}

	@Override
	public boolean isReadOnly() throws Exception {
		// Reports writable, although every write path below has no effect.
		return false;
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// A fresh empty array on each call lets callers loop over the result without checking for
		// null.
		return new CatalogInfo[0];
	}

	@Override
	public TableInfo[] getTables(String pattern) throws Exception {
		return new TableInfo[0];
	}

	@Override
	public Routine[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern, String[] tableTypes) throws Exception {
		return new Routine[0];
	}

	@Override
	public ColumnInfo[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws Exception {
		return new ColumnInfo[0];
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
		return new IndexInfo[0];
	}

	@Override
	public KeyInfo[] getKeys(String catalog, String schemaPattern, String table, int type) throws Exception {
		return new KeyInfo[0];
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, String table) throws Exception {
		return new ForeignKeyInfo[0];
	}

	@Override
	public KeyReference[] getImportedKeys(String catalog, String schemaPattern, String table) throws Exception {
		return new KeyReference[0];
	}

	@Override
	public RoutineParam[] getExportedKeys(String catalog, String schemaPattern, String table) throws Exception {
		return new RoutineParam[0];
	}

	@Override
	public KeyReference[] getCrossReference(String parentCatalog, String parentSchemaPattern, String parentTable) throws Exception {
		return new KeyReference[0];
	}

	@Override
	public RoutineParam[] getTypeInfo(String parentCatalog, String parentSchemaPattern, String parentTable) throws Exception {
		return new RoutineParam[0];
	}

	@Override
	public DbHandle prepareStatement(RequestContext spec) throws Exception {
		// No handle is created, and the execute methods below also return null, so results from
		// this connection must be checked before use.
		return null;
	}

	@Override
	public ColumnsAndTypes executeQuery(DbHandle stmt) throws Exception {
		return null;
	}

	@Override
	public DbCursor executeWithParams(DbHandle stmt, ExecContext params, int paramIndex) throws Exception {
		return null;
	}

	@Override
	public void begin() throws Exception { }

	@Override
	public void commit() throws Exception { }

	@Override
	public void rollback() throws Exception { }

	/**
	 * Nothing is held, so repeated close calls have the same effect as one.
	 */
	@Override
	public void close() throws Exception {
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
	}

	@Override
	public void reset() throws Exception {
	}

	@Override
	public void cancel() throws Exception {
	}

	@Override
	public void clearWarnings() throws Exception {
	}

	@Override
	public void setFetchSize(int rows) throws Exception {
	}

	@Override
	public void closeStatement(DbHandle hStmt) throws Exception {
	}
}
