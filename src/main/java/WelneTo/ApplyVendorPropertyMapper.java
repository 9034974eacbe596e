package WelneTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ApplyVendorPropertyMapper extends ODataPropertyMapper implements RequestBuilder {

    private String lastVendorEntity = null;
    private Hashtable<String, String> aliasMap;
    private String currentEntity;
    private ArrayList<EdmProperty> pendingProperties;
    private HashSet<String> viewNames;

    @Override
    public void execute(DataStore context) throws ODataException {
        connection = (ConnectionManager)context.getObject("connection");
        this.output = context;
        useSimpleNames = connection.getBooleanProperty("UseSimpleNames", false);

        if (useSimpleNames)
            aliasMap = new Hashtable<String, String>();

        try {
            HashSet<String> entitySet = collectEntityNames(
                connection.getTables(
                    connection.getCatalog(),
                    null, null
                )
            );

            Iterator<String> keys = entitySet.iterator();
            while(keys.hasNext()) {
                currentEntity = keys.next();
                processEntity();
            }

        }
        catch(Exception e) {
            throw ExceptionUtil.wrap(e, ErrorCategory.METADATA);
        }
        finally {
            if (aliasMap != null && aliasMap.size() > 0)
                aliasMap.clear();
        }

    }

    private void processEntity() throws RequestException {
        if(pendingProperties == null) {
            pendingProperties = new ArrayList<EdmProperty>();
        }
        if(pendingProperties.size() == 0)
        {
            super.configure(output, new BusinessCentralConnector());
        } else {
            for(EdmProperty pd : pendingProperties) {
                addProperty(pd, false);
            }
        }
    }

    private HashSet<String> collectEntityNames(UrlBuilder[] entityMetas) {
        HashSet<String> entitySet = new HashSet<String>();
        viewNames = new HashSet<String>();
        for(UrlBuilder entityMeta : entityMetas)  {
            if(!StringUtils.isEmpty(entityMeta.getSchemaName())) entitySet.add(entityMeta.getSchemaName());
            if(StringUtils.equalsIgnoreCase(entityMeta.getTableType(), "VIEW")) {
                viewNames.add(entityMeta.getTableName().toLowerCase());
            }
            if(useSimpleNames && entityMeta.getAttribute("entity") != null) {
                aliasMap.put(entityMeta.getAttribute("entity"), entityMeta.getTableName());
            }
        }
        return entitySet;
    }

    @Override
    protected void writeColumn(EdmProperty param) throws ODataException {
        addProperty(param, true);
    }

    private void addProperty(EdmProperty param, boolean record) throws ODataException {
        if (useSimpleNames && record && aliasMap.containsKey(param.tableName))
            param.tableName = aliasMap.get(param.tableName);

        // Add the vendorPaymentId column to applyVendorEntries
        if(StringUtils.equalsIgnoreCase(param.tableName, "applyVendorEntries")) {
            addVendorPaymentId(param);
        }

        tagProperty(param);

        super.writeColumn(param);

        if(record) {
            pendingProperties.add(param);
        }
    }

    private void tagProperty(EdmProperty param) {
        // Prefix with applyvendorentries
        if(StringUtils.equalsIgnoreCase(param.tableName, "applyVendorEntries") &&
           !StringUtils.equalsIgnoreCase(param.columnName, "vendorPaymentId") && !StringUtils.startsWith(param.columnName, "applyvendorentries_", true)) {
            param.columnName = "applyvendorentries_"+param.columnName;
        }
        if(StringUtils.startsWith(param.dataType, "NAV.ComplexTypes", true))
            param.supportsFilter = false;

        // Record source entity
        param.baseSchemaName = currentEntity;

        if(viewNames.contains(param.tableName.toLowerCase())) {
            param.readOnly = true;
        }
    }

    private void addVendorPaymentId(EdmProperty param) throws ODataException {
        if(StringUtils.equalsIgnoreCase(param.tableName, lastVendorEntity))
            return;
        lastVendorEntity = param.tableName;

        String paymentId = StringUtils.nullToEmpty(EdmTypes.toTypeName(12));
        EdmProperty pd = new EdmProperty();
        pd.columnName = "vendorPaymentId";
        pd.typeCode = 12;
        pd.dataType = paymentId;
        pd.columnName = "vendorPaymentId";
        pd.pseudoColumn = true;
        pd.nullable = false;
        pd.readOnly = true;
        pd.isKey = false;
        pd.isAutoIncrement = false;
        pd.isUnique = false;
        pd.required = false;
        pd.tableName = param.tableName;
        pd.catalogName = param.catalogName;
        pd.baseSchemaName = param.baseSchemaName;
        pd.ownerTable = param.ownerTable;
        pd.entityName = param.entityName;
        pd.resourcePath = param.resourcePath;
        pd.description = param.description;
        pd.tableAlias = param.tableAlias;
        pd.parentEntitySet = param.parentEntitySet;

        writeColumn(pd);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    protected void addTimeCheckColumns(ArrayList<TimeCheckColumn> columns) {
        columns.add(new TimeCheckColumn("SystemModifiedAt", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("SysRowVersion", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("lastModifiedDateTime", ValueKind.Kind.Literal, ResolverScope.TIMESTAMP));
        columns.add(new TimeCheckColumn("lastDateTimeModified", ValueKind.Kind.Literal, ResolverScope.DATETIME));
    }
}
