/*
 * Adapts the base OData query reader to a BusinessCentralConnector with a custom statement.
 * initialize prepares the base reader; reads the query's table, column set, URL metadata and table
 * mappings; sets flags and JSON format; and builds a SqlStatementBuilder before finishing. The
 * overrides consult that builder when it is present: executeQuery and resolveValue substitute its
 * statement unless it is empty, and applyMappings and filterEntry drop excluded columns. Isolation
 * and company handling add a snapshot header and a company URL parameter.
 */
package WelneTo;

import java.util.Hashtable;

/**
 * Connector reader implementation for OData JSON services.
 */
public class ODataQueryReader extends BaseQueryReader implements Navigable {
    
    private BusinessCentralConnector connector;
    private UrlBuilder urlBuilder;
    private SortOption table;
    private ColumnSetBuilder columnSetBuilder;
    private SqlStatementBuilder sqlBuilder;
    private Hashtable<String, String> tableMappings;
    
    // Reader lifecycle ------------------------------------------
    
    @Override
    public void initialize(DataStore store) throws ODataException {
        // The connector exists before super.prepare is called, and context and config are read
        // only after it.
        connector = new BusinessCentralConnector();
        super.prepare(store);
        
        // Get needed objects and variables to do some extra stuff
        Settings querySettings = (Settings) context.getObject("query");
        table = querySettings.getStatement().getTable();
        columnSetBuilder = ConfigParser.getColumnSet(store, table.getName());
        
        urlBuilder = BusinessCentralConnector.getTableMetadata(config, context, table);
        // The mappings come from the configuration under the key tablemappingskey.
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
    protected void executeQuery(DataStore store, Hashtable<String, ColumnInfo> columns, Navigable nav, String entityName, String baseUrl, String tableName, String selection, FilterExpr expr) throws ODataException {
        // Replace the normal statement string by our custom selectStatement
        if (sqlBuilder != null) {
            // An empty built statement falls back to baseUrl, and the selectStatement field is
            // what reaches the base query.
            selectStatement = StringUtils.defaultIfEmpty(sqlBuilder.buildStatement(), baseUrl);
        }
        super.executeQuery(store, columns, nav, entityName, selectStatement, tableName, selection, expr);
    }
    
    @Override
    protected void applyMappings(Hashtable<String, EdmProperty> bodyProperties, TokenSource names, Hashtable<String, EdmProperty> lowerCaseProperties, QueryFilter values) throws ODataException {
        super.applyMappings(bodyProperties, names, lowerCaseProperties, values);
        
        if (sqlBuilder != null) {
            // Runs after base mapping and removes excluded names from both property tables.
            sqlBuilder.removeExcludedNames(bodyProperties, lowerCaseProperties);
        }
    }
    
    @Override
    protected void filterEntry(ColumnInfo column, String odataName, UrlBuilder set, String refName, Hashtable<String, ColumnInfo> columns) throws ODataException {
        // Excluded columns are skipped entirely.
        if (sqlBuilder != null && sqlBuilder.isExcludedColumn(column)) {
            return;
        }
        
        super.filterEntry(column, odataName, set, refName, columns);
    }
    
    @Override
    protected void applyIsolationHeaders(DataStore store) throws ODataException {
        // Adds the snapshot isolation header and then clears the flag, so the header is added only
        // once.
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
    protected void resolveValue(int index, String entityName, FilterExpr where, TokenSource names, QueryFilter row, String command) throws ODataException {
        // An empty built statement leaves the original command in place.
        if (sqlBuilder != null) {
            // Replace the default value with the built statement
            command = StringUtils.defaultIfEmpty(sqlBuilder.buildStatement(names, row), command);
        }
        
        super.resolveValue(index, entityName, where, names, row, command);
    }
    
    @Override
    protected String buildCompanyFilter(TokenSource tokens) throws ODataException {
        // When the company goes in the URL, companyPending is cleared and a query-string parameter
        // holding the URL-encoded other:companyName option is returned instead of the base filter.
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
