package WelneTo;

import java.util.Hashtable;

/**
 * Connector reader implementation for OData JSON services.
 */
public class ODataQueryReader extends BaseQueryReader implements Navigable {
    
    private BusinessCentralConnector connector;
    private UrlBuilder urlBuilder;
    private SortOption sortOption;
    private ColumnSetBuilder columnSetBuilder;
    private SqlStatementBuilder sqlBuilder;
    private Hashtable<String, String> tableMappings;
    
    // Reader lifecycle ------------------------------------------
    
    @Override
    public void initialize(DataStore store) throws ODataException {
        connector = new BusinessCentralConnector();
        super.prepare(store);
        
        // Get needed objects and variables to do some extra stuff
        Settings querySettings = (Settings) context.getObject("query");
        sortOption = querySettings.getStatement().getTable();
        columnSetBuilder = ConfigParser.getColumnSet(store, sortOption.getName());
        
        urlBuilder = BusinessCentralConnector.getTableMetadata(config, context, sortOption);
        tableMappings = (Hashtable<String, String>) ConfigParser.getValue(ConfigParser.getConfig(context), "tablemappingskey");
        
        // Setup supported values
        resolved = true;
        bindOnNavigations = config.getBoolean("BindOnNavigations", true);
        expandable = true;
        
        connector.configureConnection(store, writer);
        
        // Ensure JSON format and store data
        format = "JSON";
        odataVersion = connector.getODataVersion(store);
        
        // Build the custom statement used instead of the default one
        sqlBuilder = new SqlStatementBuilder.Builder(urlBuilder, columnSetBuilder, querySettings, tableMappings).build();
        
        super.finish(store);
    }
    
    @Override
    protected void executeQuery(DataStore store, Hashtable<String, ColumnInfo> columns, Navigable nav, String option, String baseUrl, String uri, String ctx, FilterExpr expr) throws ODataException {
        // Replace the normal statement string by our custom selectStatement
        if (sqlBuilder != null) {
            selectStatement = StringUtils.defaultIfEmpty(sqlBuilder.buildStatement(), baseUrl);
        }
        super.executeQuery(store, columns, nav, option, selectStatement, uri, ctx, expr);
    }
    
    @Override
    protected void applyMappings(Hashtable<String, EdmProperty> argColumns, TokenSource source, Hashtable<String, EdmProperty> names, QueryFilter params) throws ODataException {
        super.applyMappings(argColumns, source, names, params);
        
        if (sqlBuilder != null) {
            sqlBuilder.removeExcludedNames(argColumns, names);
        }
    }
    
    @Override
    protected void filterEntry(ColumnInfo col, String configred, UrlBuilder set, String segment, Hashtable<String, ColumnInfo> descriptors) throws ODataException {
        if (sqlBuilder != null && sqlBuilder.isExcludedColumn(col)) {
            return;
        }
        
        super.filterEntry(col, configred, set, segment, descriptors);
    }
    
    @Override
    protected void applyIsolationHeaders(DataStore store) throws ODataException {
        if (isolationPending) {
            writer.add("header:name", "OData-Isolation");
            writer.add("header:value", "snapshot");
            isolationPending = false;
        }
        
        super.applyIsolationHeaders(store);
    }
    
    // Connector property access ---------------------------------
    @Override
    public String getPathPrefix() {
        return "";
    }
    
    @Override
    protected void resolveValue(int i, String s, FilterExpr v, TokenSource t, QueryFilter p, String def) throws ODataException {
        if (sqlBuilder != null) {
            // Replace the default value with the built statement
            def = StringUtils.defaultIfEmpty(sqlBuilder.buildStatement(t, p), def);
        }
        
        super.resolveValue(i, s, v, t, p, def);
    }
    
    @Override
    protected String buildCompanyFilter(TokenSource tokens) throws ODataException {
        if (connector.isCompanyInUrl()) {
            // Company is passed as a URL parameter
            companyPending = false;
            
            // Add company name and prefix with '?' symbol
            String companyName = options.get("other:companyName");
            return "?company=" + StringUtils.urlEncode(companyName);
        }

        return super.buildCompanyFilter(tokens);
    }
}
