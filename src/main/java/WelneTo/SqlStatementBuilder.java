package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Represents the base SQL statement builder class. All specific SQL
 * statement builders ({@link InsertStatementBuilder},
 * {@link DeleteStatementBuilder}, {@link UpdateStatementBuilder}) derive
 * from this class.
 */
public abstract class SqlStatementBuilder
{
    protected final UrlBuilder table;
    protected final ColumnSetBuilder columnSet;
    protected final Settings settings;
    protected final Hashtable<String, String> nameMap;
    protected final StatementType statementType;
    protected final String tableName;
    protected final BusinessCentralConnector connector;
    protected String[] columns;

    /**
     * Subclass initialization
     */
    protected SqlStatementBuilder(final Builder builder)
    {
        table = builder.table;
        columnSet = builder.columnSet;
        settings = builder.settings;
        nameMap = builder.nameMap;
        statementType = builder.settings.getStatementType();
        connector = builder.connector;
        // Fixed at construction, so the table's entity property must already be set. Entity
        // "Customer" with a type named "Insert" gives "customer_insert"; a null entity gives
        // "null_insert".
        tableName = qualifiedName(table.getProperty("entity"), statementType);
    }

    public static String qualifiedName(String entity, StatementType statementType)
    {
        return (entity + "_" + ConfigParser.nameOf(statementType)).toLowerCase();
    }

    /**
     * Builds an SQL statement without any parameter tokens.
     * 
     * @return An SQL statement.
     */
    public String buildStatement() throws ODataException
    {       
        return this.buildStatement(null, null);
    }

    /**
     * Builds an SQL statement with parameter tokens.
     * 
     * @param tokenSource
     *            an implementation of the {@link TokenSource} interface.
     * @param row
     *            an implementation of the {@link QueryFilter} interface.
     * @return An SQL statement.
     */
    public String buildStatement(final TokenSource tokenSource,
            final QueryFilter row) throws ODataException
    {
        try
        {
            // With no URL template for this table, the result is an empty string rather than an
            // exception.
            if(!this.connector.hasUrlTemplate(tableName))
                return "";
            
            final ArrayList<FilterClause> clauses =
                    collectClauses(settings, tokenSource, row);
            final String sql = ConfigParser.format(clauses, this.connector.getUrlTemplate(tableName));
            // The generated part is appended to the table's full company URL property.
            return table.getProperty("other:fullCompanyUrl") + sql;
        }
        catch (ODataException e)
        {
            throw e;
        }
    }

    /**
     * Maps the <code>name</code> into the new name based on
     * {@link #nameMap}. The <code>name</code> is only mapped if it
     * contains an escaped space and the column has the attribute
     * isenumeration set to true.
     * 
     * @param column
     *            the field that owns <code>name</code>.
     * @param name
     *            design name for the specified column.
     * @return mapped name.
     * @throws ODataException 
     */
    protected String mapColumnName(final ColumnInfo column, String name) throws ODataException
    {
        // If the map is null, the input name is returned as is
        if (nameMap == null)
        {
            // A null map disables mapping. Otherwise name must be non-null, because contains() is
            // called on it.
            return name;
        }

        // Map the name if the field has the attribute isenumeration set to
        // true
        if (name.contains("_x0020_")
                && StringUtils.toBoolean(column.getProperty("other:isenumeration"), false))
        {
            // All escaped spaces are removed and the result lowercased, so "Sales_x0020_Order"
            // looks up "salesorder". Names not in the map are returned unchanged.
            final String key = StringUtils.replace(name,
                    "_x0020_", "").toLowerCase();

            if (nameMap.containsKey(key))
            {
                name = nameMap.get(key);
            }
        }

        return name;
    }

    protected boolean isExcludedColumn(final ColumnInfo column)
    {
        // A column is excluded only when a URL template exists for this table.
        return connector.hasUrlTemplate(tableName) &&
                StringUtils.contains(columnNames(), column.getName(), true);
    }
    
    protected void removeExcludedNames(final Hashtable<String, EdmProperty> dict,
            final Hashtable<String, EdmProperty> lowerCaseDict) throws ODataException
    {
        // No URL template means nothing is removed.
        if (!connector.hasUrlTemplate(tableName))
            return;
        
        for (String propertyToRemove : columnNames())
        {
            dict.remove(propertyToRemove);
            // The second dictionary is keyed by lowercase names, so removal uses the lowercase
            // form.
            lowerCaseDict.remove(propertyToRemove.toLowerCase());
        }
    } 
    
    protected abstract String[] columnNames();

    /**
     * Collects SQL clauses from the input parameters and puts them into a
     * {@link ArrayList} of {@link FilterClause}.
     * 
     * @param settings
     *            an instance of the {@link Settings} class.
     * @param tokenSource
     *            an implementation of the {@link TokenSource} interface.
     * @param row
     *            an implementation of the {@link QueryFilter} interface.
     * @return a {@link ArrayList} of {@link FilterClause}.
     * @throws ODataException 
     */
    protected abstract ArrayList<FilterClause> collectClauses(
            Settings settings, TokenSource tokenSource, QueryFilter row) throws ODataException;

    /**
     * A helper builder class for storing all the properties of
     * {@link SqlStatementBuilder}.
     * 
     */
    public static final class Builder
    {
        private final UrlBuilder table;
        private final ColumnSetBuilder columnSet;
        private final Settings settings;
        private final Hashtable<String, String> nameMap;
        /**
         * Each builder gets its own connector instance.
         */
        private final BusinessCentralConnector connector = new BusinessCentralConnector();
        
        public Builder(final UrlBuilder table,
                final ColumnSetBuilder columnSet, final Settings settings,
                final Hashtable<String, String> nameMap)
        {
            this.table = table;
            this.columnSet = columnSet;
            this.settings = settings;
            this.nameMap = nameMap;
        }

        /**
         * Builds an instance of the SQL statement builder.
         * 
         * @return An instance of the SQL statement builder.
         */
        public SqlStatementBuilder build() throws ODataException
        {
            // Only INSERT, UPDATE and DELETE are supported; any other type throws 393220 with the
            // type's name.
            if (settings.getStatementType() == StatementType.INSERT)
            {
                return new InsertStatementBuilder(this);
            }
            else if (settings.getStatementType() == StatementType.UPDATE)
            {
                return new UpdateStatementBuilder(this);
            }
            else if (settings.getStatementType() == StatementType.DELETE)
            {
                return new DeleteStatementBuilder(this);
            }
            throw QueryException.create(393220,
                    "Statement type:{0} is not supported!", 
                    ConfigParser.nameOf(settings.getStatementType()));
        }
    }
}
