/*
 * Builds the column metadata for the connection's tables, once per schema. execute reads the table
 * list to collect schema names, lowercased view names and, when UseSimpleNames is on, a map from
 * each table's "entity" attribute to its table name. It then sets currentSchema and calls
 * processEntity for each schema. Columns reaching writeColumn pass through addProperty, which
 * swaps in the mapped table name, writes a vendorPaymentId pseudo-column ahead of the first
 * applyVendorEntries column, tags the property, hands it to the base writer and records it. While
 * nothing is recorded a schema runs the base configure; after that, each schema replays the
 * recorded list with its own schema name stamped on.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ApplyVendorPropertyMapper extends ODataPropertyMapper implements RequestBuilder {

    /**
     * Table name of the last applyVendorEntries column handled. While it matches (ignoring case)
     * no further vendorPaymentId is added, which also ends the re-entry when the pseudo-column
     * itself goes through writeColumn.
     */
    private String lastVendorEntity = null;
    /**
     * Entity attribute to table name; created only when UseSimpleNames is on and emptied when
     * execute finishes.
     */
    private Hashtable<String, String> aliasMap;
    /**
     * Schema being processed; tagProperty copies it into each property's baseSchemaName.
     */
    private String currentSchema;
    /**
     * Properties written on the first pass, in write order; null until the first processEntity and
     * kept across later execute calls on this instance.
     */
    private ArrayList<EdmProperty> pendingProperties;
    /**
     * Lowercased names of tables whose type is VIEW in any letter case; rebuilt by each
     * collectSchemaNames.
     */
    private HashSet<String> viewNames;

    @Override
    public void execute(DataStore context) throws ODataException {
        connection = (ConnectionManager)context.getObject("connection");
        this.output = context;
        useSimpleNames = connection.getBooleanProperty("UseSimpleNames", false);

        if (useSimpleNames)
            aliasMap = new Hashtable<String, String>();

        try {
            // The set drops duplicates, so each schema is processed once, in no fixed order.
            HashSet<String> schemaNames = collectSchemaNames(
                connection.getTables(
                    connection.getCatalog(),
                    null, null
                )
            );

            Iterator<String> keys = schemaNames.iterator();
            while(keys.hasNext()) {
                // currentSchema must be set before processEntity, because tagProperty stamps it on
                // every property written or replayed.
                currentSchema = keys.next();
                processEntity();
            }

        }
        catch(Exception e) {
            // Any failure, whether reading tables or writing columns, is rethrown wrapped with the
            // METADATA category.
            throw ExceptionUtil.wrap(e, ErrorCategory.METADATA);
        }
        finally {
            // Runs on success and failure alike, so aliases never carry over into the next
            // execute.
            if (aliasMap != null && aliasMap.size() > 0)
                aliasMap.clear();
        }

    }

    private void processEntity() throws RequestException {
        if(pendingProperties == null) {
            pendingProperties = new ArrayList<EdmProperty>();
        }
        // An empty list means nothing has been recorded yet, so this pass goes through the base
        // configure.
        if(pendingProperties.size() == 0)
        {
            super.configure(output, new BusinessCentralConnector());
        } else {
            for(EdmProperty pd : pendingProperties) {
                // Replays with record false: nothing is added to the list while it is iterated
                // (that would throw ConcurrentModificationException), and aliases applied on the
                // first pass are not applied again.
                addProperty(pd, false);
            }
        }
    }

    private HashSet<String> collectSchemaNames(UrlBuilder[] entityMetas) {
        HashSet<String> schemaNames = new HashSet<String>();
        viewNames = new HashSet<String>();
        for(UrlBuilder entityMeta : entityMetas)  {
            if(!StringUtils.isEmpty(entityMeta.getSchemaName())) schemaNames.add(entityMeta.getSchemaName());
            if(StringUtils.equalsIgnoreCase(entityMeta.getTableType(), "VIEW")) {
                viewNames.add(entityMeta.getTableName().toLowerCase());
            }
            // Only tables with an "entity" attribute get an alias; a later table with the same
            // attribute replaces the earlier entry.
            if(useSimpleNames && entityMeta.getAttribute("entity") != null) {
                aliasMap.put(entityMeta.getAttribute("entity"), entityMeta.getTableName());
            }
        }
        return schemaNames;
    }

    @Override
    protected void writeColumn(EdmProperty prop) throws ODataException {
        addProperty(prop, true);
    }

    private void addProperty(EdmProperty prop, boolean record) throws ODataException {
        // Renames only on the first pass; replayed properties already carry the mapped name.
        if (useSimpleNames && record && aliasMap.containsKey(prop.tableName))
            prop.tableName = aliasMap.get(prop.tableName);

        // Add the vendorPaymentId column to applyVendorEntries
        if(StringUtils.equalsIgnoreCase(prop.tableName, "applyVendorEntries")) {
            // Called before this column is tagged and written, so the pseudo-column lands just
            // ahead of it.
            addVendorPaymentId(prop);
        }

        // Runs again on every replay of the same object, which is why the prefixing checks for an
        // existing prefix.
        tagProperty(prop);

        super.writeColumn(prop);

        // The pseudo-column is recorded too, before the column that triggered it.
        if(record) {
            pendingProperties.add(prop);
        }
    }

    private void tagProperty(EdmProperty prop) {
        // Prefix with applyvendorentries
        if(StringUtils.equalsIgnoreCase(prop.tableName, "applyVendorEntries") &&
           !StringUtils.equalsIgnoreCase(prop.columnName, "vendorPaymentId") && !StringUtils.startsWith(prop.columnName, "applyvendorentries_", true)) {
            // Example: "amount" becomes "applyvendorentries_amount" once; the case-insensitive
            // startsWith check keeps replays from prefixing it again, and vendorPaymentId is never
            // prefixed.
            prop.columnName = "applyvendorentries_"+prop.columnName;
        }
        // Properties whose data type starts with NAV.ComplexTypes, in any case, are marked not
        // filterable.
        if(StringUtils.startsWith(prop.dataType, "NAV.ComplexTypes", true))
            prop.supportsFilter = false;

        // Record source entity
        prop.baseSchemaName = currentSchema;

        if(viewNames.contains(prop.tableName.toLowerCase())) {
            prop.readOnly = true;
        }
    }

    private void addVendorPaymentId(EdmProperty prop) throws ODataException {
        // lastVendorEntity is set just below, before writeColumn(pd), so when pd re-enters
        // addProperty this check returns at once instead of recursing.
        if(StringUtils.equalsIgnoreCase(prop.tableName, lastVendorEntity))
            return;
        lastVendorEntity = prop.tableName;

        // Looks up the name for type code 12, the same code stored in typeCode; a null name
        // becomes empty.
        String dataTypeName = StringUtils.nullToEmpty(EdmTypes.toTypeName(12));
        EdmProperty pd = new EdmProperty();
        pd.columnName = "vendorPaymentId";
        pd.typeCode = 12;
        pd.dataType = dataTypeName;
        pd.columnName = "vendorPaymentId";
        pd.pseudoColumn = true;
        pd.nullable = false;
        pd.readOnly = true;
        pd.isKey = false;
        pd.isAutoIncrement = false;
        pd.isUnique = false;
        pd.required = false;
        pd.tableName = prop.tableName;
        pd.catalogName = prop.catalogName;
        pd.baseSchemaName = prop.baseSchemaName;
        pd.ownerTable = prop.ownerTable;
        pd.entityName = prop.entityName;
        pd.resourcePath = prop.resourcePath;
        pd.description = prop.description;
        pd.tableAlias = prop.tableAlias;
        pd.parentEntitySet = prop.parentEntitySet;

        // Going through writeColumn records the pseudo-column, so later schemas replay it like any
        // real column.
        writeColumn(pd);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    protected void addTimeCheckColumns(ArrayList<TimeCheckColumn> columns) {
        // Four time-check columns, in this order; the first three use TIMESTAMP scope and
        // lastDateTimeModified uses DATETIME.
        columns.add(new TimeCheckColumn("SystemModifiedAt", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("SysRowVersion", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("lastModifiedDateTime", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("lastDateTimeModified", ValueKind.Kind.Literal, ResolverScope.DATETIME));
    }
}
