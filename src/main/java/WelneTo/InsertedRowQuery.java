/*
 * Query run after an insert to return the inserted row. When the connection supports last-result
 * queries, prepare does nothing and createResult delegates to ResultBuilder. Otherwise prepare
 * reads key rows from the metadata source; if the returning-keys statement asks for a key column
 * that the first key row lacks, it rewrites the query into a SELECT filtered on the metadata key
 * columns and sets keyMissing. createResult then either runs that rewritten query through the base
 * class or wraps the key rows in a ResultCursor, so prepare must run before createResult.
 */
package WelneTo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class InsertedRowQuery extends BaseQuery {
	/**
	 * Set only by prepare after a rewrite; it selects the base-class path in createResult.
	 */
	private boolean keyMissing = false;

	@Override
	public void prepare() throws Exception {
		if (connection.getFlag(FeatureFlag.SupportLastResultQuery, false)) {
			return;
		}

		super.prepare();
		resolveTable();

		String tableName = this.table == null ? null : this.table.getName();
		ColumnSetBuilder metadataTable = null;
		if (this.tableMetadata != null && tableName != null) {
			// Metadata is keyed by lower-case table name.
			if (this.tableMetadata.containsKey(tableName.toLowerCase())) {
				metadataTable = this.tableMetadata.get(tableName.toLowerCase());
			}
		}


		LimitOption statement = this.query.getStatement();
		if (statement != null && statement.isReturningKeys()) {
			List<ConnectionSettings> keyRows = this.getKeyRows();
			// Only the first key row is used, so the rewrite targets a single inserted row.
			if (keyRows != null && keyRows.size() > 0) {
				ConnectionSettings keyValues = keyRows.get(0);

				if (metadataTable != null) {
					// we have the table's metadata and key values for the inserted row; each key column asked is checked
					boolean hasAllKeys = true;
					for (RowData keyColumn : this.query.getStatement().getKeyColumns()) {
						// A null value for any requested key column triggers the rewrite; this
						// check uses the statement's key columns, while buildKeyQuery uses the
						// metadata's.
						if (keyValues.get(keyColumn.getName()) == null) {
							hasAllKeys = false;
							break;
						}
					}

					if (!hasAllKeys) {
						// query does not have all required keys, so we need to inject them into the
						// query
						keyMissing = true;
						Settings keysQuery = buildKeyQuery(tableName, metadataTable, keyValues);

						// we now have the key columns and values, create a new query with the where
						// clause using the key values: SELECT * FROM customer WHERE customerKey = 44692
						SelectStatement select = (SelectStatement) statement;
						// Returning keys is switched off on the current statement, then the new
						// SELECT keeps its table, columns, count, order, limit and offset and
						// takes WHERE and criteria from the parsed key query.
						statement.setReturningKeys(false);
						// re wire the select after our insert to the new SELECT with where clause
						setQuery(query.withStatement(new SelectStatement(select.getTable(), select.getColumns(), select.isCount(), keysQuery.getStatement().getWhere(),
								select.getOrderBy(), select.getLimit(), select.getOffset(), keysQuery.getStatement().getCriteria())));
					}
					return;
				}
				// Key rows exist but the table has no metadata, so no filter can be built.
				throw ErrorFactory.error(
						"The table '{0}' was not found in the metadata database.", new Object[]{tableName});
			}
		}


	}

	/**
	 * Builds SELECT * with one bracketed equality per metadata key column, joined by AND: an
	 * INTEGER key Id=44692 and a VARCHAR key Code=O'K give WHERE [Id] = 44692 AND [Code] = 'O''K'.
	 * An empty value for any key column throws.
	 */
	private static Settings buildKeyQuery(String tableName, ColumnSetBuilder metadataTable, ConnectionSettings keyValues)
			throws ODataException {
		StringBuilder keyClause = new StringBuilder();

		keyClause.append("SELECT * FROM [").append(tableName).append("] WHERE ");
		boolean first = true;
		for (int i = 0; i < metadataTable.size(); i++) {
			if (!metadataTable.get(i).isKey()) {
				// skip non key columns
				continue;
			}

			if (!first) {
				keyClause.append(" AND ");
			}

			String columnName = metadataTable.get(i).getName();
			keyClause.append("[").append(columnName).append("] = ");

			// numeric and boolean values are written without quotes
			boolean quoteValue;
			switch (metadataTable.get(i).getDataType()) {
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.DECIMAL:
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.FLOAT:
				case Types.DOUBLE:
				case Types.BOOLEAN:
					quoteValue = false;
					break;
				default:
					quoteValue = true;
					break;
			}

			String value = keyValues.get(columnName);
			if (StringUtils.isNullOrEmpty(value)) {
				throw ErrorFactory.error(
						"Unable to retrieve the inserted key '{0}', the data source does not support this functionality.",
						new Object[]{columnName});
			} else {
				if (!quoteValue) {
					keyClause.append(value);
				} else {
					keyClause.append("'").append(value.replace("'", "''")).append("'");
				}
			}

			first = false;
		}

		return Settings.fromSql(keyClause.toString());
	}


	@Override
	public DbCursor createResult() throws Exception {
		if (connection.getFlag(FeatureFlag.SupportLastResultQuery, false)) {
			ResultBuilder res = new ResultBuilder();
			res.setQuery(this.query);
			res.setConnection(connection);
			res.setParameters(getParameters());
			res.execute();
			return res.getResult();
		} else if (keyMissing) {
			return super.createResult();
		} else {
			List<ConnectionSettings> keyRows;
			if (connection.getMetadataSource() != null) {
				keyRows = this.getKeyRows();
			} else {
				// Without a metadata source the cursor gets an empty key list.
				keyRows = new ArrayList<ConnectionSettings>();
			}

			Settings newQuery = query;
			if (query.getStatement() != null && query.getStatement().needsRewrite()) {
				newQuery = PlanRewriter.rewrite(query, this);
			}
			ResultCursor result = new ResultCursor(connection, newQuery.getStatement(), keyRows);
			result.setTableMetadata(this.tableMetadata);
			return result;
		}
	}

	/**
	 * Uses the table's keys when a table name is known, otherwise the last keys; a null result
	 * falls back to all keys, and the method returns null when there is no metadata source.
	 */
	private List<ConnectionSettings> getKeyRows() throws Exception {
		String tableName = this.table == null ? null : this.table.getName();
		MetadataSource metadataSource = connection.getMetadataSource();

		List<ConnectionSettings> keyRows = null;
		if (metadataSource != null) {
			if (this.table == null || StringUtils.isNullOrEmpty(tableName)) {
				keyRows = metadataSource.getLastKeys();
			} else {
				keyRows = metadataSource.getKeys(tableName);
			}

			if (keyRows == null) {
				keyRows = metadataSource.getAllKeys();
			}
		}

		return keyRows;
	}
}
