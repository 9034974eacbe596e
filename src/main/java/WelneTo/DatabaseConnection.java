/*
 * Gives callers one connection object that picks a dialect by name and forwards query building and
 * SQL rendering to a single DbHandler built around it. forName looks the name up in
 * DbHandler.REGISTRY and returns a duplicate of the registered prototype, while create always
 * builds a SqliteDatabase. Every apply, set and render method goes to the same handler, so calls
 * on one instance share that handler's state.
 */
package WelneTo;

public abstract class DatabaseConnection
{
  private ProviderConfig         config;

  /**
   * Built during field initialization, which runs before the constructor body assigns config, so
   * the handler receives this while getConfig() still returns null.
   */
  private DbHandler        handler = new DbHandler(this);

  protected DatabaseConnection(ProviderConfig config)
  {
    this.config = config;
  }

  /**
   * Returns the fixed text whatever dialect has been set on the handler through setDialect.
   */
  public String getDialectName()
  {
    return "Sqlite";
  }

  public static DatabaseConnection createDefault() throws Exception
  {
    return forName("Sqlite");
  }

  public static DatabaseConnection forName(String name) throws Exception
  {
    // Registry keys are matched in upper case: forName("mysql") looks up "MYSQL", and a null name
    // looks up the empty string.
    String connName = (null != name) ? name.toUpperCase() : "";

    if (DbHandler.REGISTRY.containsKey(connName))
    {
      // Returns a duplicate so each caller gets its own connection and handler rather than the
      // registered prototype itself.
      return DbHandler.REGISTRY.get(connName).duplicate();
    }
    else
    {
      // Unknown names fall back to the Sqlite entry; the recursive call uppercases it to "SQLITE"
      // before the lookup.
      return DatabaseConnection.forName("Sqlite");
    }
  }

  public static DatabaseConnection create(ProviderConfig config) throws Exception
  {
    // A null config is replaced with the registry default, and the result is a SqliteDatabase
    // whatever the config holds.
    if (null == config) config = DriverRegistry.defaultConfig;

    return new SqliteDatabase(config);
  }

  public void setRowResults(ColumnList<RowResult> rowResults)
  {
    this.handler.setRowResults(rowResults);
  }
  
  public void applyQueryOption(QueryOption option) throws Exception
  {
    this.handler.applyQueryOption(option);
  }
  
  public void applyCreateTable(CreateTableCommand option) throws Exception
  {
    this.handler.applyCreateTable(option);
  }
  
  public void applyGroupOption(GroupOption group) throws Exception
  {
    this.handler.applyGroupOption(group);
  }

  public void applyLimitOption(LimitOption option) throws Exception
  {
    this.handler.applyLimitOption(option);
  }
  
  public void applyColumnPair(ColumnRef column, ColumnRef value) throws Exception
  {
    this.handler.applyColumnPair(column, value);
  }
  
  public void applyFilter(FilterExpr expr) throws Exception
  {
    this.handler.applyFilter(expr);
  }
  
  public void setRowHandler(ColumnList<RowData> columns) throws Exception
  {
    this.handler.setRowHandler(columns);
  }
  
  public void setRowFilter(ColumnList<RowData> groupBy) throws Exception
  {
    this.handler.setRowFilter(groupBy);
  }
  
  public void setColumnDefinitions(ColumnList<ColumnDefinition> columnDefinitions) throws Exception 
  {
    this.handler.setColumnDefinitions(columnDefinitions);
  }
  
  public void applySortOption(SortOption table) throws Exception
  {
    this.handler.applySortOption(table);
  }
  
  public void setDialect(Dialect dialect)
  {
    this.handler.setDialect(dialect);
  }
  
  public Dialect getDialect()
  {
    return this.handler.getDialect();
  }
  
  public String renderRows(ColumnList<RowData> columns) throws Exception
  {
    return this.handler.renderRows(columns);
  }
  
  public String renderFilter(FilterExpr expr) throws Exception
  {
    return this.handler.renderFilter(expr);
  }

  public String renderColumn(ColumnRef term) throws Exception
  {
    return this.handler.renderColumn(term);
  }
  
  public String renderSortOption(SortOption table) throws Exception
  {
    return this.handler.renderSortOption(table);
  }
  
  public String renderExpr(ColumnRef expr) throws Exception
  {
    return this.handler.renderExpr(expr);
  }
  
  public String renderValue(ValueWrapper value) throws Exception
  {
    return this.handler.renderValue(value);
  }
  
  public String renderSelection(ColumnList<ColumnSelection> selection) throws Exception
  {
    return this.handler.renderSelection(selection);
  }

  public String renderColumns(ColumnList<ColumnRef> terms) throws Exception
  {
    return this.handler.renderColumns(terms);
  }

  public String renderDefault() throws Exception
  {
    return this.handler.renderDefault();
  }

  public String renderQueryOption(QueryOption option) throws Exception
  {
    return this.handler.renderQueryOption(option);
  }

  /** The SQL of a parsed statement in this connection's dialect. */
  public String toSql(LimitOption statement) throws Exception
  {
    // The statement must be applied before rendering, because renderDefault takes no argument and
    // works only from the handler's state.
    this.handler.applyLimitOption(statement);
    return this.handler.renderDefault();
  }

  public String[] getOptions()
  {
    return this.handler.getOptions();
  }

  public ProviderConfig getConfig()
  {
    return this.config;
  }

  public abstract DatabaseConnection duplicate();

  @Override
  public Object clone() throws CloneNotSupportedException 
  {
    // Delegates to duplicate instead of Object.clone, so the class need not implement Cloneable
    // and this body never throws CloneNotSupportedException.
    return this.duplicate();
  }
}
