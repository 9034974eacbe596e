/*
 * prepareStatement yields the DbHandle that executeQuery, executeWithParams and closeStatement
 * take back. The metadata listers return arrays of the nested holders or of routine types,
 * filtered by catalog, schema and name patterns. Transactions are driven through begin, commit,
 * rollback and setAutoCommit on the same connection.
 */
package WelneTo;

/**
 * A data source's connection as the engine sees it: its metadata and the statements run on it. EmptyConnection is the
 * one for no data source. The metadata holders are named here only as the element types of what it lists.
 */
interface DataConnection {
	/**
	 * This and the other nested holders declare no members, so through this interface the arrays
	 * the listers return carry only their length and element identity.
	 */
	class CatalogInfo {
	}

	class TableInfo {
	}

	class IndexInfo {
	}

	class KeyInfo {
	}

	class ForeignKeyInfo {
	}

	class KeyReference {
	}

	DataConnection unwrap() throws Exception;

	boolean isReadOnly() throws Exception;

	CatalogInfo[] getCatalogs() throws Exception;

	TableInfo[] getTables(String pattern) throws Exception;

	Routine[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern, String[] tableTypes) throws Exception;

	ColumnInfo[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws Exception;

	IndexInfo[] getIndexes(String catalog, String schemaPattern, String tableNamePattern) throws Exception;

	KeyInfo[] getKeys(String catalog, String schemaPattern, String table, int type) throws Exception;

	ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, String table) throws Exception;

	KeyReference[] getImportedKeys(String catalog, String schemaPattern, String table) throws Exception;

	RoutineParam[] getExportedKeys(String catalog, String schemaPattern, String table) throws Exception;

	KeyReference[] getCrossReference(String parentCatalog, String parentSchemaPattern, String parentTable) throws Exception;

	RoutineParam[] getTypeInfo(String parentCatalog, String parentSchemaPattern, String parentTable) throws Exception;

	/**
	 * The handle returned here is the one the execute methods and closeStatement expect.
	 */
	DbHandle prepareStatement(RequestContext spec) throws Exception;

	ColumnsAndTypes executeQuery(DbHandle stmt) throws Exception;

	/**
	 * Unlike executeQuery, this returns a cursor whose rows are read one at a time through
	 * DbCursor.next.
	 */
	DbCursor executeWithParams(DbHandle stmt, ExecContext params, int paramIndex) throws Exception;

	void begin() throws Exception;

	void commit() throws Exception;

	void rollback() throws Exception;

	void close() throws Exception;

	void setAutoCommit(boolean autoCommit) throws Exception;

	void reset() throws Exception;

	void cancel() throws Exception;

	void clearWarnings() throws Exception;

	void setFetchSize(int rows) throws Exception;

	void closeStatement(DbHandle hStmt) throws Exception;
}
