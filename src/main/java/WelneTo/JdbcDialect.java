package WelneTo;

import java.sql.SQLException;
import java.util.List;

/** A database reached through JDBC: its driver, how values and types go to it, and the SQL it takes (OracleDialect). */
abstract class JdbcDialect {
	public abstract ProviderConfig getDbConfig();

	public abstract String getParameterPlaceholder();

	public abstract boolean supportsMerge();

	public abstract boolean supportsLimitClause();

	public abstract boolean supportsOffsetClause();

	public abstract boolean supportsBooleanType();

	public abstract int mapSqlType(int sqlType);

	public abstract JdbcDialect duplicate();

	/** The SQL of the query in this dialect. */
	public abstract String buildQuery(Settings settings) throws Exception;

	public abstract String getDriverName();

	/** An upsert of the source query's rows into the target table, matched on the key columns. */
	public abstract String buildMergeStatement(String targetTable, String sourceQuery, List<String> columnNames, int[] keyColumnIndexes) throws Exception;

	public abstract String getVersion() throws Exception;

	public abstract String formatString(String value);

	/** The value as the driver takes it for a parameter of the type. */
	public Object convertValue(Object value, int targetType) throws SQLException {
		return value;
	}

	public Dialect getDialect() {
		return new Dialect("\"", "\"", supportsLimitClause());
	}

	public String quoteIdentifier(String name) {
		return getDialect().quoteIdentifier(name);
	}

	public String getStringLiteralFormat() {
		return getDialect().getStringLiteralFormat();
	}
}
