/*
 * Loads an OData table for a query: load wires up the connector and options, builds a statement
 * builder from the query settings, table metadata, column set and table mappings, and then runs
 * the base execution. The overridden hooks send URLs and columns through that builder when it
 * exists and fall back to the base behaviour when it is null. One override shortcuts a Company
 * lookup, and the others add a one-time isolation header and a company query string.
 */
package WelneTo;

import java.util.Hashtable;

public class ODataLoader extends ODataSource implements Navigable 
{
  private SortOption table;
  private UrlBuilder meta;
	private Settings settings;
  private ColumnSetBuilder columnSet;
  private Hashtable<String, String> tableMappings;
  private SqlStatementBuilder statementBuilder;
  private BusinessCentralConnector connector;

  @Override
	public void load(DataStore dataStore) throws ODataException
  {
    // connector is set only here, and getQueryString calls it without a null check, so load must
    // run before any request builds its query string.
    connector = new BusinessCentralConnector(); 
		super.attach(dataStore);
    recursive = true;
    // BindOnNavigations defaults to true when the property is absent, while recursive and useBatch
    // are always switched on.
    bindOnNavigations = properties.getBoolean("BindOnNavigations", true);
    useBatch = true;
    connector.configureConnection(dataStore, output);
		format = "JSON";
    version = connector.getODataVersion(dataStore); 
    // The store must hold a Settings object under "query". Its statement's table drives the
    // metadata lookup, the column set and the builder.
    settings = (Settings)store.getObject("query");
    table = settings.getStatement().getTable();
    meta = BusinessCentralConnector.getTableMetadata(properties, store, table);
    tableMappings = (Hashtable)ConfigParser.getValue(ConfigParser.getConfig(store), "tablemappingskey");
    columnSet = ConfigParser.getColumnSet(store, table.getName());
    // Once statementBuilder is built it is non-null, which switches query, rowUrl, addColumn,
    // fetch and collectColumns from their base behaviour to the builder's.
    statementBuilder = new SqlStatementBuilder.Builder(meta,
    	columnSet, settings, tableMappings).build();
    try
    {
      super.execute(dataStore);
    }
    catch (ODataException e)
    {
      String message = StringUtils.getMessage(e);
      // Only failures whose message contains "Resource not found" are rewrapped, using the text of
      // QueryException code 262146 with the original exception as cause. Any other ODataException
      // is rethrown unchanged.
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
  protected void query(DataStore dataStore, Hashtable<String, ColumnInfo> columns,
  		Navigable from, String entityName, String name, String tableUrl, String selection,
  		FilterExpr filterExpr) throws ODataException
  {
  	if (statementBuilder != null)
  		tableUrl = StringUtils.defaultIfEmpty(statementBuilder.buildStatement(), tableUrl); 
  	super.query(dataStore, columns, from, entityName, name, tableUrl, selection, filterExpr);
  }

  @Override
  protected String rowUrl(String tableUrl, QueryFilter row) throws ODataException
  {
    // With no builder the table URL is returned as it is. Otherwise the row is passed as both
    // arguments of buildStatement, and defaultIfEmpty chooses between that result and tableUrl.
    return statementBuilder == null ? tableUrl : StringUtils.defaultIfEmpty(statementBuilder.buildStatement(row, row), tableUrl);
  }

  @Override
  protected void addColumn(ColumnInfo column, String odataName, UrlBuilder meta,
  		String refName, Hashtable<String, ColumnInfo> columns) throws ODataException
  {
  	// Columns that the builder reports as excluded never reach the base addColumn; with no
  	// builder, every column is passed on.
  	if (statementBuilder == null || !statementBuilder.isExcludedColumn(column))
  		super.addColumn(column, odataName, meta, refName, columns);
  }

  @Override
  protected void fetch(int index, String entityName, FilterExpr where,
  		TokenSource names, QueryFilter row, String url) throws ODataException
  {
  	if (statementBuilder != null)
  		url = StringUtils.defaultIfEmpty(statementBuilder.buildStatement(names, row), url);
  	super.fetch(index, entityName, where, names, row, url);
  }

  @Override
  protected void collectColumns(Hashtable<String, EdmProperty> bodyProperties, TokenSource names,
  		Hashtable<String, EdmProperty> lowerCaseProperties, QueryFilter row) throws ODataException
  {
  	super.collectColumns(bodyProperties, names, lowerCaseProperties, row);
  	// Exclusion runs after the base class has filled both tables, so excluded names are removed
  	// from bodyProperties and lowerCaseProperties alike.
  	if (statementBuilder != null)
  		statementBuilder.removeExcludedNames(bodyProperties, lowerCaseProperties);
  }
  
  @Override
  protected String callService(Hashtable<String, EdmProperty> keys,
  		UrlBuilder meta, double version, boolean deep, ConnectionSettings request, String baseUrl)
    throws ODataException
  {
    // When a Company property is set and the entity is named Company in any letter case, the
    // metadata's other:TableHref is returned and the service is not called.
    if (!StringUtils.isEmpty(properties.get("Company")) 
    	&& StringUtils.equalsIgnoreCase(meta.getName(), "Company"))
    	return meta.getProperty("other:TableHref");
    return super.callService(keys, meta, version, deep, request, baseUrl);
  }
  
  @Override
  protected void beforeRequest(DataStore dataStore) 
      throws ODataException
  {
    // firstRequest lets the OData-Isolation header with value snapshot go into output only on the
    // first request. Every request, the first included, then continues to the base beforeRequest.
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
    // When the connector puts the company in the URL, the query string is only the URL-encoded
    // other:companyName from context, replacing the base query string entirely.
    if (connector.isCompanyInUrl())
      return "?company=" + StringUtils.urlEncode(context.get("other:companyName"));
    else
      return super.getQueryString();
  }
  
  @Override
  public String getPath()
  {
    // getPath returns an empty string for every instance.
    return "";
  }
}
