package WelneTo;

public abstract class DatabaseConnection
{
  private ProviderConfig         config;

  private DbHandler        handler = new DbHandler(this);

  protected DatabaseConnection(ProviderConfig config)
  {
    this.config = config;
  }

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
    String connName = (null != name) ? name.toUpperCase() : "";

    if (DbHandler.REGISTRY.containsKey(connName))
    {
      return DbHandler.REGISTRY.get(connName).duplicate();
    }
    else
    {
      return DatabaseConnection.forName("Sqlite");
    }
  }

  public static DatabaseConnection create(ProviderConfig config) throws Exception
  {
    if (null == config) config = DriverRegistry.defaultConfig;

    return new SqliteDatabase(config);
  }

  public void setRowResults(ColumnList<RowResult> rowResults)
  {
    this.handler.setRowResults(rowResults);
  }
  
  public void applyQueryOption(QueryOption view) throws Exception
  {
    this.handler.applyQueryOption(view);
  }
  
  public void applyCreateTable(CreateTableCommand option) throws Exception
  {
    this.handler.applyCreateTable(option);
  }
  
  public void applyGroupOption(GroupOption eventHandler) throws Exception
  {
    this.handler.applyGroupOption(eventHandler);
  }

  public void applyLimitOption(LimitOption option) throws Exception
  {
    this.handler.applyLimitOption(option);
  }
  
  public void applyColumnPair(ColumnRef fields, ColumnRef mapping) throws Exception
  {
    this.handler.applyColumnPair(fields, mapping);
  }
  
  public void applyFilter(FilterExpr expr) throws Exception
  {
    this.handler.applyFilter(expr);
  }
  
  public void setRowHandler(ColumnList<RowData> rowHandler) throws Exception
  {
    this.handler.setRowHandler(rowHandler);
  }
  
  public void setRowFilter(ColumnList<RowData> rowFilter) throws Exception
  {
    this.handler.setRowFilter(rowFilter);
  }
  
  public void setColumnDefinitions(ColumnList<ColumnDefinition> columnDefinitions) throws Exception 
  {
    this.handler.setColumnDefinitions(columnDefinitions);
  }
  
  public void applySortOption(SortOption sortOption) throws Exception
  {
    this.handler.applySortOption(sortOption);
  }
  
  public void setDialect(Dialect dialect)
  {
    this.handler.setDialect(dialect);
  }
  
  public Dialect getDialect()
  {
    return this.handler.getDialect();
  }
  
  public String renderRows(ColumnList<RowData> row) throws Exception
  {
    return this.handler.renderRows(row);
  }
  
  public String renderFilter(FilterExpr expr) throws Exception
  {
    return this.handler.renderFilter(expr);
  }

  public String renderColumn(ColumnRef field) throws Exception
  {
    return this.handler.renderColumn(field);
  }
  
  public String renderSortOption(SortOption option) throws Exception
  {
    return this.handler.renderSortOption(option);
  }
  
  public String renderExpr(ColumnRef expr) throws Exception
  {
    return this.handler.renderExpr(expr);
  }
  
  public String renderValue(ValueWrapper factor) throws Exception
  {
    return this.handler.renderValue(factor);
  }
  
  public String renderSelection(ColumnList<ColumnSelection> selection) throws Exception
  {
    return this.handler.renderSelection(selection);
  }

  public String renderColumns(ColumnList<ColumnRef> mappings) throws Exception
  {
    return this.handler.renderColumns(mappings);
  }

  public String renderDefault() throws Exception
  {
    return this.handler.renderDefault();
  }

  public String renderQueryOption(QueryOption cursorHandler) throws Exception
  {
    return this.handler.renderQueryOption(cursorHandler);
  }

  /** The SQL of a parsed statement in this connection's dialect. */
  public String toSql(LimitOption statement) throws Exception
  {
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
    return this.duplicate();
  }
}
