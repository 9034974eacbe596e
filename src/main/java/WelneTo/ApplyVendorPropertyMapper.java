package WelneTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class ApplyVendorPropertyMapper extends ODataPropertyMapper implements RequestBuilder {

    private String lastVendorEntity = null;
    private Hashtable<String, String> aliasMap;
    private String currentEntity;
    private ArrayList<ProcParam> pendingProperties;
    private HashSet<String> viewNames;

    @Override
    public void apply(RequestContext context) throws RequestException {
        connection = (ConnectionManager2)context.getAttribute("connection");
        this.context = context;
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
            throw WrappedException.wrap(e, ErrorCategory.METADATA);
        }
        finally {
            if (aliasMap != null && aliasMap.size() > 0)
                aliasMap.clear();
        }

    }

    private void processEntity() throws RequestException {
        if(pendingProperties == null) {
            pendingProperties = new ArrayList<ProcParam>();
        }
        if(pendingProperties.size() == 0)
        {
            super.configure(context, new BusinessCentralConnector());
        } else {
            for(ProcParam pd : pendingProperties) {
                addProperty(pd, false);
            }
        }
    }

    private HashSet<String> collectEntityNames(EntityMeta[] entityMetas) {
        HashSet<String> entitySet = new HashSet<String>();
        viewNames = new HashSet<String>();
        for(EntityMeta entityMeta : entityMetas)  {
            entitySet.add(entityMeta.getSchemaName());
            if(StringUtils.equalsIgnoreCase(entityMeta.getTableType(), "VIEW")) {
                viewNames.add(entityMeta.getTableName().toLowerCase());
            }
            if(useSimpleNames) {
                aliasMap.put(entityMeta.getAttribute("entity"), entityMeta.getTableName());
            }
        }
        return entitySet;
    }

    @Override
    protected void addProperty(ProcParam param) throws RequestException {
        addProperty(param, true);
    }

    private void addProperty(ProcParam param, boolean record) throws RequestException {
        if (useSimpleNames && record && aliasMap.containsKey(param.tableName))
            param.tableName = aliasMap.get(param.tableName);

        // Add the vendorPaymentId column to applyVendorEntries
        if(StringUtils.equalsIgnoreCase(param.tableName, "applyVendorEntries")) {
            addVendorPaymentId(param);
        }

        tagProperty(param);

        super.addProperty(param);

        if(record) {
            pendingProperties.add(param);
        }
    }

    private void tagProperty(ProcParam param) {
        // Prefix with applyvendorentries
        if(StringUtils.equalsIgnoreCase(param.tableName, "applyVendorEntries") &&
           !StringUtils.equalsIgnoreCase(param.columnName, "vendorPaymentId")) {
            param.label = "applyvendorentries_"+param.label;
        }
        if(StringUtils.startsWith(param.sourceTypeName, "NAV.ComplexTypes", true))
            param.isFilterable = false;

        // Record source entity
        param.schemaName = currentEntity;

        if(viewNames.contains(param.tableName.toLowerCase())) {
            param.isReadOnly = true;
        }
    }

    private void addVendorPaymentId(ProcParam param) throws RequestException {
        if(StringUtils.equalsIgnoreCase(param.tableName, lastVendorEntity))
            return;
        lastVendorEntity = param.tableName;

        String paymentId = StringUtils.nullToEmpty(connection.getTypeMapper().getTypeName(12));
        ProcParam pd = new ProcParam();
        pd.columnName = "vendorPaymentId";
        pd.dataType = 12;
        pd.typeName = paymentId;
        pd.label = "vendorPaymentId";
        pd.isPseudoColumn = true;
        pd.isNullable = false;
        pd.isReadOnly = true;
        pd.isKey = false;
        pd.isAutoIncrement = false;
        pd.isUnique = false;
        pd.isRequired = false;
        pd.tableName = param.tableName;
        pd.catalogName = param.catalogName;
        pd.schemaName = param.schemaName;
        pd.entitySetName = param.entitySetName;
        pd.entityTypeName = param.entityTypeName;
        pd.resourcePath = param.resourcePath;
        pd.tableDescription = param.tableDescription;
        pd.tableAlias = param.tableAlias;
        pd.parentEntity = param.parentEntity;

        addProperty(pd);
    }

    @Override
    public String getPrefix() {
        return "";
    }

    @Override
    protected void addSpecialColumns(ArrayList<PseudoColumnSpec> columns) {
        columns.add(new PseudoColumnSpec("SystemModifiedAt", ColumnValue.ValueKind.Literal, DataType.TIMESTAMP));
        columns.add(new PseudoColumnSpec("SysRowVersion", ColumnValue.ValueKind.Literal, DataType.TIMESTAMP));
        columns.add(new PseudoColumnSpec("lastModifiedDateTime", ColumnValue.ValueKind.Literal, DataType.TIMESTAMP));
        columns.add(new PseudoColumnSpec("lastDateTimeModified", ColumnValue.ValueKind.Literal, DataType.DATETIME));
    }
}
