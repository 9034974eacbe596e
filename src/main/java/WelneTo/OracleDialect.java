/*
 * Adapts generic JDBC handling to a database that takes ? placeholders, supports MERGE, and has no
 * LIMIT, OFFSET or boolean type. Booleans therefore become 1 or 0, and BOOLEAN maps to INTEGER.
 * buildPagedQuery handles paging by wrapping the statement in a ROWNUM subquery, and
 * buildMergeStatement builds an upsert from column names and key positions. The driver class name
 * is kept so that duplicate can copy it.
 */
package WelneTo;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class OracleDialect extends JdbcDialect {
  /**
   * A single static config shared by every instance.
   */
  public static final ProviderConfig typeMapper = new OracleDbConfig();
  private String driverClassName;

  public OracleDialect(String driverClassName) {
    this.driverClassName = driverClassName;
  }

  public OracleDialect() {
    this("oracle.jdbc.OracleDriver");
  }

  @Override
  public ProviderConfig getDbConfig() {
    return typeMapper;
  }

  @Override
  public String getParameterPlaceholder() {
    return "?";
  }

  @Override
  public boolean supportsMerge() {
    return true;
  }

  @Override
  public boolean supportsLimitClause() {
    return false;
  }

  @Override
  public boolean supportsOffsetClause() {
    return false;
  }

  @Override
  public boolean supportsBooleanType() {
    return false;
  }

  @Override
  public Object convertValue(Object value, int targetType) throws SQLException {
    // true becomes 1 and false becomes 0. Every other value goes to the base conversion.
    if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? 1 : 0;
    return super.convertValue(value, targetType);
  }

  @Override
  public int mapSqlType(int sqlType) {
    switch (sqlType) {
      case Types.BOOLEAN:
        return Types.INTEGER;
      default:
        return sqlType;
    }
  }

  @Override
  public JdbcDialect duplicate() {
    return new OracleDialect(driverClassName);
  }

  @Override
  public String buildQuery(Settings settings) throws Exception {
    return buildPagedQuery(settings, getDialect(), getDbConfig());
  }

  /**
   * Builds a fresh DatabaseConnection with the given config and dialect, only to render the
   * statement as SQL.
   */
  static String buildPagedQuery(Settings settings, Dialect dialect, ProviderConfig dbConfig) throws Exception {
    LimitOption limitOption = settings.getLimitOption();

    DatabaseConnection connection = DatabaseConnection.create(dbConfig);
    connection.setDialect(dialect);

    // If there is no limit option, or limit and offset are both zero or less, the plain SQL is
    // returned unwrapped.
    if (limitOption != null) {
      String queryTemplate = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";

      if (limitOption.getLimit() > 0 && limitOption.getOffset() > 0) {
        // ROWNUM counts from 1, so offset 20 with limit 10 gives "> 20 and ROW_NUMBER <= 30",
        // which keeps rows 21 to 30.
        String condition = "> " + limitOption.getOffset() + " and \"ROW_NUMBER\" <= " + (limitOption.getLimit() + limitOption.getOffset());
        return StringUtils.formatAll(queryTemplate, new String[]{connection.toSql(settings.getStatement()), condition});
      } else if (limitOption.getLimit() > 0 || limitOption.getOffset() > 0) {
        if (limitOption.getOffset() > 0) {
          // With an offset only, every row after it is kept, with no upper bound.
          String condition = "> " + limitOption.getOffset();
          return StringUtils.formatAll(queryTemplate, new String[]{connection.toSql(settings.getStatement()), condition});
        } else if (limitOption.getLimit() > 0) {
          String condition = "<= " + limitOption.getLimit();
          // With a limit only, limit 5 gives "<= 5". The formatted text replaces the template and
          // is returned on the next line.
          queryTemplate = StringUtils.formatAll(queryTemplate, new String[]{connection.toSql(settings.getStatement()), condition});
        }
        return queryTemplate;
      }
    }
    return connection.toSql(settings.getStatement());
  }

  @Override
  public String getDriverName() {
    return this.driverClassName;
  }

  @Override
  public String buildMergeStatement(String targetTable, String sourceQuery, List<String> columnNames, int[] keyColumnIndexes) throws Exception {

    StringBuilder onClause = new StringBuilder();
    StringBuilder updateSet = new StringBuilder();
    StringBuilder columnList = new StringBuilder();
    StringBuilder valueList = new StringBuilder();

    // Every column goes into the insert column and value lists. A column whose position is in
    // keyColumnIndexes joins the ON condition, and every other column joins UPDATE SET.
    for (int i = 0; i < columnNames.size(); i++) {
      String columnName = columnNames.get(i);

      if (columnList.length() > 0) {
        columnList.append(",");
      }
      columnList.append(quoteIdentifier(columnName));

      boolean isKeyColumn = false;
      // Linear scan of the key positions for each column. The break means a repeated index still
      // adds the column to ON only once.
      for (int j = 0; j < keyColumnIndexes.length; j++) {
        if (keyColumnIndexes[j] == i) {
          isKeyColumn = true;
          if (onClause.length() > 0) {
            onClause.append(" AND ");
          }
          onClause.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
          break;
        }
      }

      if (!isKeyColumn) {
        if (updateSet.length() > 0) {
          updateSet.append(",");
        }
        updateSet.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
      }

      if (valueList.length() > 0) {
        valueList.append(",");
      }
      valueList.append("B.").append(quoteIdentifier(columnName));
    }

    // When every column is a key, updateSet is empty and the WHEN MATCHED clause is left out,
    // because UPDATE SET needs at least one column. For columns Id and Name with key {0}, ON
    // compares Id and SET assigns Name. targetTable and sourceQuery are inserted as given.
    return "MERGE INTO " + targetTable + " A USING " + sourceQuery + " B ON (" + onClause.toString() + ")" + (updateSet.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateSet.toString() : "")
        + " WHEN NOT MATCHED THEN INSERT (" + columnList.toString() + ") VALUES (" + valueList.toString() + ")";
  }


  @Override
  public String getVersion() throws Exception {
    return "9.0.0";
  }

  @Override
  public String formatString(String value) {
    // Single quotes are doubled, so it's becomes it''s, before the value fills the literal format.
    // A null or empty value goes to String.format unchanged.
    if (!StringUtils.isNullOrEmpty(value)) value = StringUtils.replace(value, "'", "''");
    return String.format(getStringLiteralFormat(), value);
  }
}
