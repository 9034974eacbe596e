package WelneTo;

import java.util.Hashtable;

public class ODataLoader extends ODataSource implements Navigable 
{
  private ProcedureName procedure;
  private EntityMeta meta;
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
    connector.init(dataStore, output);
		format = "JSON";
    endpoint = connector.getEndpoint(dataStore); 
    settings = (Settings)store.fetchObject("query");
    procedure = settings.getTarget().getProcedure();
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
      String message = StringUtils.messageOf(e);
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
  protected void query(DataStore dataStore, Hashtable<String, ColumnMeta> keys,
  		Navigable from, String entityName, String name, String function, String selection,
  		FilterExpr filterExpr) throws ODataException
  {
  	if (statementBuilder != null)
  		function = statementBuilder.buildStatement(); 
  	super.query(dataStore, keys, from, entityName, name, function, selection, filterExpr);
  }

  @Override
  protected void addColumn(ColumnMeta accepter, String string, EntityMeta meta,
  		String refName, Hashtable<String, ColumnMeta> keysTypes) throws ODataException
  {
  	if (statementBuilder == null || statementBuilder.accepts(accepter))
  		super.addColumn(accepter, string, meta, refName, keysTypes);
  }

  @Override
  protected void fetch(int requestedCount, String entityName, FilterPredicate predicate,
  		TokenSource ctx, SortSpec image, String command) throws ODataException
  {
  	if (statementBuilder != null)
  		command = statementBuilder.buildStatement(ctx, image);
  	super.fetch(requestedCount, entityName, predicate, ctx, image, command);
  }

  @Override
  protected void collectColumns(Hashtable<String, EdmProperty> filterCols, TokenSource ctx,
  		Hashtable<String, EdmProperty> sortCols, SortSpec image) throws ODataException
  {
  	super.collectColumns(filterCols, ctx, sortCols, image);
  	if (statementBuilder != null)
  		statementBuilder.applyColumns(filterCols, sortCols);
  }
  
  @Override
  protected String callService(Hashtable<String, EdmProperty> filterCols,
  		EntityMeta meta, double threshold, boolean deep, ConnectionSettings handle, String baseUrl)
    throws ODataException
  {
    if (!StringUtils.isEmpty(properties.get("Company")) 
    	&& StringUtils.equalsText(meta.getName(), "Company"))
    	return meta.getProperty("other:TableHref");
    return super.callService(filterCols, meta, threshold, deep, handle, baseUrl);
  }
  
  @Override
  protected void beforeRequest(DataStore dataStore) 
      throws ODataException
  {
    if (firstRequest) {
      output.setPropertyAt("header:name", "OData-Isolation", 0);
      output.setPropertyAt("header:value", "snapshot", 0);
      firstRequest = false;
    }
    super.beforeRequest(dataStore);
  }

  
  @Override
  protected String getQueryString() throws ODataException
  {
    if (connector.isCompanyInUrl())
      return "?company=" + StringUtils.encodeUrl(context.get("other:companyName"));
    else
      return super.getQueryString();
  }
  
  @Override
  public String getPath()
  {
    return "";
  }
}
