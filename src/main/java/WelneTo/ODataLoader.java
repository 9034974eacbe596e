package WelneTo;

import java.util.Hashtable;

public class ODataLoader extends ODataSource implements Navigable 
{
  private SortOption procedure;
  private UrlBuilder meta;
	private Settings settings;
  private ColumnSetBuilder schema;
  private Hashtable<String, String> tableMappings;
  private SqlStatementBuilder statementBuilder;
  private BusinessCentralConnector connector;

  @Override
	public void load(DataStore dataStore) throws ODataException
  {
    connector = new BusinessCentralConnector(); 
		super.attach(dataStore);
    recursive = true;
    bindOnNavigations = properties.getBoolean("BindOnNavigations", true);
    active = true;
    connector.configureConnection(dataStore, output);
		format = "JSON";
    endpoint = connector.getODataVersion(dataStore); 
    settings = (Settings)store.getObject("query");
    procedure = settings.getStatement().getTable();
    meta = BusinessCentralConnector.getTableMetadata(properties, store, procedure);
    tableMappings = (Hashtable)ConfigParser.getValue(ConfigParser.getConfig(store), "tablemappingskey");
    schema = ConfigParser.getColumnSet(store, procedure.getName());
    statementBuilder = new SqlStatementBuilder.Builder(meta,
    	schema, settings, tableMappings).build();
    try
    {
      super.execute(dataStore);
    }
    catch (ODataException e)
    {
      String message = StringUtils.getMessage(e);
      if (message.contains("Resource not found"))
      {
        throw ExceptionUtil.withCause(QueryException.forCode(262146, message).getText(), e);
      } 
      else
      {
        throw e;
      }
    }
	}

  @Override
  protected void query(DataStore dataStore, Hashtable<String, ColumnInfo> keys,
  		Navigable from, String entityName, String name, String function, String selection,
  		FilterExpr filterExpr) throws ODataException
  {
  	if (statementBuilder != null)
  		function = StringUtils.defaultIfEmpty(statementBuilder.buildStatement(), function); 
  	super.query(dataStore, keys, from, entityName, name, function, selection, filterExpr);
  }

  @Override
  protected String rowUrl(String function, QueryFilter row) throws ODataException
  {
    return statementBuilder == null ? function : StringUtils.defaultIfEmpty(statementBuilder.buildStatement(row, row), function);
  }

  @Override
  protected void addColumn(ColumnInfo accepter, String string, UrlBuilder meta,
  		String refName, Hashtable<String, ColumnInfo> keysTypes) throws ODataException
  {
  	if (statementBuilder == null || !statementBuilder.isExcludedColumn(accepter))
  		super.addColumn(accepter, string, meta, refName, keysTypes);
  }

  @Override
  protected void fetch(int requestedCount, String entityName, FilterExpr predicate,
  		TokenSource ctx, QueryFilter image, String command) throws ODataException
  {
  	if (statementBuilder != null)
  		command = StringUtils.defaultIfEmpty(statementBuilder.buildStatement(ctx, image), command);
  	super.fetch(requestedCount, entityName, predicate, ctx, image, command);
  }

  @Override
  protected void collectColumns(Hashtable<String, EdmProperty> filterCols, TokenSource ctx,
  		Hashtable<String, EdmProperty> sortCols, QueryFilter image) throws ODataException
  {
  	super.collectColumns(filterCols, ctx, sortCols, image);
  	if (statementBuilder != null)
  		statementBuilder.removeExcludedNames(filterCols, sortCols);
  }
  
  @Override
  protected String callService(Hashtable<String, EdmProperty> filterCols,
  		UrlBuilder meta, double threshold, boolean deep, ConnectionSettings handle, String baseUrl)
    throws ODataException
  {
    if (!StringUtils.isEmpty(properties.get("Company")) 
    	&& StringUtils.equalsIgnoreCase(meta.getName(), "Company"))
    	return meta.getProperty("other:TableHref");
    return super.callService(filterCols, meta, threshold, deep, handle, baseUrl);
  }
  
  @Override
  protected void beforeRequest(DataStore dataStore) 
      throws ODataException
  {
    if (firstRequest) {
      output.add("header:name", "OData-Isolation");
      output.add("header:value", "snapshot");
      firstRequest = false;
    }
    super.beforeRequest(dataStore);
  }

  
  @Override
  protected String getQueryString() throws ODataException
  {
    if (connector.isCompanyInUrl())
      return "?company=" + StringUtils.urlEncode(context.get("other:companyName"));
    else
      return super.getQueryString();
  }
  
  @Override
  public String getPath()
  {
    return "";
  }
}
