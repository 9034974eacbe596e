/*
 * Publishes stored-procedure metadata: execute adds static procedures and then, when
 * UseDynamicStoredProcedures is on, reads the service metadata through a MetadataLoader and writes
 * one row per OData function or action into the inherited output. Operations are grouped by name
 * per schema, the first overload of each group describes the row, and processedProcedures keeps a
 * name from being emitted twice across schemas or repeated calls on the same instance. Subclasses
 * can filter with isProcedureAllowed and add columns with addExtraProperties before each row is
 * committed.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * 存储过程元数据生成器
 */
public class ProcedureMetadataGenerator extends BaseQueryConnection implements Navigable {
    /**
     * 包含集合
     */
    protected boolean includeCollections = false;
    /**
     * 已处理的存储过程
     */
    private List<String> processedProcedures = new ArrayList<String>();

    /**
     * 获取默认前缀
     *
     * @return 默认前缀
     */
    @Override
    public String getName() {
        // Empty default name.
        return "";
    }

    /**
     * 生成存储过程
     *
     * @param store ds
     */
    @Override
    public void execute(DataStore store) throws ODataException {
        // Static procedures are added first, then the dynamic ones read from the service metadata.
        addStaticProcedures(store);
        addDynamicProcedures(store);
    }

    /**
     * addDynamicProcedures
     *
     * @param store ds
     */
    public void addDynamicProcedures(DataStore store) throws ODataException {
        // exit if not set
        if (!settings.getBoolean("UseDynamicStoredProcedures", false)) {
            // Dynamic procedures are off unless the setting is true.
            return;
        }
        // add Functions
        requestOptions.set("getfunctions", "true");
        // The option is set on the shared requestOptions so the metadata request includes
        // functions, and it stays set for later requests that use them.
        MetadataLoader loader = new MetadataLoader();
        store.invokeWithFeed(loader, requestOptions);
        Metadata md = loader.getMetadata();
        // processSchema also records the version on each committed row when it is missing, so the
        // check after it only fills the version when no row was written.
        processSchema(md, store);
        // if version is not set, update it.
        if (StringUtils.isNullOrEmpty(settings.get("_DetectedODataVersion")))
            settings.set("_DetectedODataVersion", "" + md.version);
        loader.close();
    }

    /**
     * processSchema
     *
     * @param md ds
     */
    private void processSchema(Metadata md, DataStore store) throws ODataException {
        // Both containers are reused for every procedure and cleared before each one is mapped.
        Hashtable columnEntityXref = new Hashtable();
        Vector columns = new Vector();
        for (SchemaDef schema : md.schemas) {
            Hashtable procedures = OperationModel.groupByName(schema);
            // add procedures
            if (schema.container != null) {
                Enumeration e = procedures.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    List procList = (List) procedures.get(key);
                    if (procList.size() < 1)
                        continue;
                    columnEntityXref.clear();
                    columns.clear();
                    // The first overload supplies the name, return type, parameters and method,
                    // while collectColumnMappings sees the whole overload list.
                    FunctionDef procedure = (FunctionDef) procList.get(0);
                    // Mapping runs before the duplicate check, so it also runs for procedures then
                    // skipped as already processed.
                    boolean supportedProcedure = ODataProcedureGenerator.collectColumnMappings(schema, md.schemas, columnEntityXref, columns, procList);
                    // exclude funcs we have created already.
                    if (!processedProcedures.contains(procedure.name)) {
                        // make sure it's allowed.
                        if (supportedProcedure && isProcedureAllowed(procedure)) {
                            boolean returnsCollection = false;
                            boolean returnsPrimitiveType = false;
                            boolean returnsComplexType = false;
                            String returnsType = procedure.returnType;
                            String returnsName = "";
                            String returnsComplexTypeName = "";

                            // is the procedure returning a string, boolean, etc.
                            if (!StringUtils.isNullOrEmpty(procedure.returnType)) {
                                // E.g. "Collection(NS.Order)" sets returnsCollection and is cut to
                                // "NS.Order" by dropping the 11-character "Collection(" prefix and
                                // the closing bracket; "Edm.String" sets returnsPrimitiveType.
                                returnsCollection = procedure.returnType.startsWith("Collection(");
                                returnsPrimitiveType = procedure.returnType.startsWith("Edm.");
                            }
                            // extract the type name.
                            if (returnsCollection)
                                returnsType = returnsType.substring(11, returnsType.length() - 1);

                            // block to skip this if its a collection and we're not including them.
                            if ((!returnsCollection || includeCollections) && !StringUtils.isNullOrEmpty(returnsType)) {
                                // get the complex type
                                ComplexType returnsTable = findComplexType(md.schemas, returnsType);
                                // A null from findComplexType, for example for a primitive type,
                                // leaves returnsComplexType false; collection returns are only
                                // looked up when includeCollections is set.
                                if (returnsTable != null) {
                                    returnsComplexType = true;
                                    // get the complex type name
                                    returnsComplexTypeName = returnsTable.name;

                                    // use the name of the only collection property of complex type, if there is exactly one.
                                    if (!returnsCollection) {
                                        // returnsName keeps a property name only when the complex
                                        // type has exactly one collection property of non-Edm
                                        // type; e.g. Items: Collection(NS.Item) with Tags:
                                        // Collection(Edm.String) gives "Items", while a second
                                        // such property resets it to "" and stops the loop.
                                        for (Property prop : returnsTable.properties) {
                                            if (StringUtils.isNullOrEmpty(returnsName)) {
                                                if (prop.type.startsWith("Collection(") && !prop.type.startsWith("Collection(Edm.")) {
                                                    returnsName = prop.name;
                                                }
                                            } else if (!StringUtils.isNullOrEmpty(returnsName) && prop.type.startsWith("Collection(") && !prop.type.startsWith("Collection(Edm.")) {
                                                returnsName = "";
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // bound procedure: record the associated table of its first parameter.
                            if (procedure.bound && procedure.params.size() > 0 && columnEntityXref.containsKey(procedure.params.get(0).name)) {
                                // For a bound procedure the first parameter is the binding one;
                                // its table is recorded only when its mapping is flagged
                                // first-bound and collection and has exactly one value.
                                ColumnDef firstParamColumn = (ColumnDef) columnEntityXref.get(procedure.params.get(0).name);
                                if (firstParamColumn.isFirstBound && firstParamColumn.isCollection && firstParamColumn.values.size() == 1) {
                                    output.setProperty("other:associatedtable", firstParamColumn.values.get(0));
                                }
                            }
                            // check if params includes any complex type.
                            boolean hasComplexTypeParams = false;
                            if (procedure.params.size() > 0) {
                                for (ParamDef paramProp : procedure.params) {
                                    // Any type without the Edm. prefix counts, so a
                                    // Collection(Edm.String) parameter also marks the procedure as
                                    // having complex input.
                                    if (!paramProp.type.startsWith("Edm.")) {
                                        hasComplexTypeParams = true;
                                        break;
                                    }
                                }
                            }
                            // build http method.
                            String httpMethod = procedure.httpMethod;
                            // Without an explicit method, actions use POST and functions GET.
                            if (StringUtils.isNullOrEmpty(httpMethod))
                                httpMethod = procedure.action ? "POST" : "GET";
                            // All properties go onto the shared output row and are committed
                            // together by commitRow.
                            output.setProperty("BaseSchemaName", getSchemaName(settings, requestOptions));
                            output.setProperty("BaseCatalogName", getCatalogName(settings, requestOptions));
                            output.setProperty("other:httpmethod", httpMethod);
                            output.setProperty("ProcedureName", procedure.name);
                            output.setProperty("other:schemanamespace", schema.namespace);
                            // Each return flag is written only when true; otherwise that property
                            // is not set for this row.
                            if (returnsCollection) {
                                output.setProperty("other:returnscollection", "true");
                            }
                            if (returnsComplexType) {
                                output.setProperty("other:returnscomplextype", "true");
                                output.setProperty("other:returnsname", returnsName);
                                output.setProperty("other:returnscomplextypename", returnsComplexTypeName);
                            } else if (returnsPrimitiveType) {
                                output.setProperty("other:returnsprimitivetype", "true");
                            }
                            output.setProperty("other:functiontype", procedure.action ? "action" : "function");
                            output.setProperty("other:containsComplexTypeInput", StringUtils.toString(hasComplexTypeParams));
                            if (StringUtils.isNullOrEmpty(settings.get("_DetectedODataVersion")))
                                settings.set("_DetectedODataVersion", "" + md.version);

                            addExtraProperties(output);
                            output.commitRow();
                            // The name is recorded only after the row is committed, and names are
                            // compared exactly, so the same name in another namespace is skipped.
                            processedProcedures.add(procedure.name);
                        }
                    }
                }
            }
        }
    }

    /**
     * The default allows every procedure.
     */
    protected boolean isProcedureAllowed(FunctionDef procedure) {
        return true;
    }

    /**
     * The default adds nothing; it receives the output row just before commit.
     */
    protected void addExtraProperties(DataStore store) throws ODataException {
    }
}
