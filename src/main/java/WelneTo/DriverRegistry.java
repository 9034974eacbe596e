/*
 * Sets up provider defaults and maps operation names to the classes that handle them. The static
 * block first fills defaultConfig through registerDefaults, then fills handlerClasses with
 * upper-case keys that share one prefix. loadClass searches that table, and lookup hands the name
 * to OperationChannel. buildPipeline chains query layers: an ODataQueryLayer at the bottom, a
 * TableWrapperLayer on it, and a SchemaWrapperLayer on top only for schema loads, all inside a
 * WrappedQueryExecutor.
 */
package WelneTo;

import java.util.Hashtable;

public class DriverRegistry implements ObjectResolver {

  /**
   * Keys are stored upper-case, so loadClass can match names given in any case after calling
   * toUpperCase.
   */
  public static final Hashtable<String, Class> handlerClasses = new Hashtable<String, Class>();
  public static final Hashtable<String, Class> legacyHandlers = null;
  public static final ProviderConfig defaultConfig = new ProviderConfig();

  static {
    // Runs once when the class loads, on the shared defaultConfig. Callers can also apply
    // registerDefaults to their own ProviderConfig.
    registerDefaults(defaultConfig);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.TESTCONNECTION", TestConnection.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.EXECUTESEARCH", ODataQuery.class);
    // Update, insert and delete all map to the same loader class.
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.EXECUTEUPDATE", ODataLoader.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.EXECUTEINSERT", ODataLoader.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.EXECUTEDELETE", ODataLoader.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTCOLUMNS", ApplyVendorPropertyMapper.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTTABLES", ODataTableResolver.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTVIEWS", ODataViewGenerator.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.GETOAUTHACCESSTOKEN", GetOAuthAccessToken.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.GETOAUTHAUTHORIZATIONURL", GetOAuthAuthorizationUrl.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.GETADMINCONSENTURL", GetAdminConsentUrl.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.EXECPROCEDURE", ProcedureRequestBuilder.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTPROCEDUREPARAMS", ODataProcedureGenerator.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTPROCEDURES", ProcedureMetadataGenerator.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.LISTSCHEMAS", CompanySchemaLoader.class);
    handlerClasses.put("RSSBUS.DYNAMICS365NAVADOOPS.REQUESTRAWVALUE", RequestRawValue.class);
  }

  public static QueryExecutor buildPipeline(ConnectionContext context, LoaderType loaderType) throws ODataException {
    // The two branches differ only by the schema wrapper. ODataQueryLayer gets null as its inner
    // layer, which makes it the end of the chain.
    if(loaderType == LoaderType.SCHEMA) {
      ODataQueryLayer odataQuery = new ODataQueryLayer(context, null);
      TableWrapperLayer tableWrapper = new TableWrapperLayer(context, odataQuery);
      SchemaWrapperLayer schemaWrapper = new SchemaWrapperLayer(context, tableWrapper);
      return new WrappedQueryExecutor(context, schemaWrapper);
    }
    else {
      ODataQueryLayer odataQuery = new ODataQueryLayer(context, null);
      TableWrapperLayer tableWrapper = new TableWrapperLayer(context, odataQuery);
      return new WrappedQueryExecutor(context, tableWrapper);
    }
  }
  
  public static void registerDefaults(ProviderConfig config) {
    config.set(ProviderOption.QueryEvaluation, QueryEvaluator.class);
    // Each +Name in the flag string turns that normalization option on.
    config.set(ProviderOption.NormalizationOptions, NormalizationFlags.parse("+ResolveObjectNames,+ReplaceOrLogicalOperatorWithInClause"));
    // Three accepted date forms: a full timestamp with zone, a timestamp without zone, and a date
    // only.
    config.set(ProviderOption.PreferredDateFormats, new String[]{"yyyy-MM-dd'T'HH:mm:ss.fffzzz", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"});
    config.set(ProviderOption.PseudoColumns, new String[]{"Filter", "QueryOptions", "InlineColumns", "InlineData", "DirectUrl"});
    config.set(ProviderOption.AllowListExtraColumns, Boolean.valueOf(true));
    config.set(ProviderOption.SQLCapabilityCriteria, SqlCapabilities.DEFAULT);
    config.set(ProviderOption.BinaryDataFormat, "BASE64");
    config.set(ProviderOption.UseGMTForDates, Boolean.valueOf(true));

    config.set(ProviderOption.QueryFullMetadata, new String[]{"Tables", "Views", "Columns", "Procedures"});
    config.set(ProviderOption.SupportsMultipleSchemas, Boolean.valueOf(true));
    config.set(ProviderOption.SupportSchemaOnlyQuery, Boolean.valueOf(true));
    // Company serves both as the schema property and as one of the two key properties, with User.
    config.set(ProviderOption.SchemaProperty, "Company");
    config.set(ProviderOption.KeyProperties, new String[]{"User", "Company"});
    
    config.set(ProviderOption.XAuthProperties, "AccessKey");
    config.set(ProviderOption.UseOAuth, "*");
    config.set(ProviderOption.HasEmbeddedOAuthToken, Boolean.valueOf(true));
    
    config.set(ProviderOption.CustomizedSysSchemas, new String[]{"CompanyName=companyName"});
    config.set(ProviderOption.ProviderOptionsExtensionClass, ProviderOptionsExtension.class);
    config.set(ProviderOption.CustomizedSysTableColumns, new String[]{"IsEnumeration=other:isenumeration", "ColumnType=other:odatacolumntype"});
    
    // Server-side functions (such as COUNT).
    config.set(ProviderOption.ServerSideFunctions, new String[]{"COUNT"});
    
    // Key columns of UPDATE and DELETE queries are chosen by ModifyColumnSelector.
    config.set(ProviderOption.UpdateQueryKeyColumnProvider, ModifyColumnSelector.class);
    config.set(ProviderOption.DeleteQueryKeyColumnProvider, ModifyColumnSelector.class);
    config.set(ProviderOption.ReportTimeCheckColumn, Boolean.valueOf(true));
  }

  /** The operation class registered under a name (the full key, or the operation alone: executesearch), else null. */
  public Class loadClass(String className) {
    // Both lookups upper-case the name, so ListTables finds the LISTTABLES entry. A name that
    // matches neither key gives null, and a null name throws NullPointerException.
    Class type = handlerClasses.get(className.toUpperCase());
    return type != null ? type : handlerClasses.get("RSSBUS.DYNAMICS365NAVADOOPS." + className.toUpperCase());
  }

  /** A new operation for a script's op name, as the engine runs it. */
  public Object lookup(String name) throws ODataException {
    return OperationChannel.resolve(name);
  }
}
