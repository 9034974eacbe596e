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
        return "";
    }

    /**
     * 生成存储过程
     *
     * @param s ds
     */
    @Override
    public void execute(DataStore s) throws ODataException {
        addStaticProcedures(s);
        addDynamicProcedures(s);
    }

    /**
     * addDynamicProcedures
     *
     * @param s ds
     */
    public void addDynamicProcedures(DataStore s) throws ODataException {
        // exit if not set
        if (!settings.getBoolean("UseDynamicStoredProcedures", false)) {
            return;
        }
        // add Functions
        requestOptions.set("getfunctions", "true");
        MetadataLoader f = new MetadataLoader();
        s.invokeWithFeed(f, requestOptions);
        Metadata md = f.getMetadata();
        processSchema(md, s);
        // if version is not set, update it.
        if (StringUtils.isNullOrEmpty(settings.get("_DetectedODataVersion")))
            settings.set("_DetectedODataVersion", "" + md.version);
        f.close();
    }

    /**
     * processSchema
     *
     * @param md ds
     */
    private void processSchema(Metadata md, DataStore s) throws ODataException {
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
                    FunctionDef p = (FunctionDef) procList.get(0);
                    boolean supportedProcedure = ODataProcedureGenerator.collectColumnMappings(schema, md.schemas, columnEntityXref, columns, procList);
                    // exclude funcs we have created already.
                    if (!processedProcedures.contains(p.name)) {
                        // make sure it's allowed.
                        if (supportedProcedure && isProcedureAllowed(p)) {
                            boolean returnsCollection = false;
                            boolean returnsPrimitiveType = false;
                            boolean returnsComplexType = false;
                            String returnsType = p.returnType;
                            String returnsName = "";
                            String returnsComplexTypeName = "";

                            // is the procedure returning a string, boolean, etc.
                            if (!StringUtils.isNullOrEmpty(p.returnType)) {
                                returnsCollection = p.returnType.startsWith("Collection(");
                                returnsPrimitiveType = p.returnType.startsWith("Edm.");
                            }
                            // extract the type name.
                            if (returnsCollection)
                                returnsType = returnsType.substring(11, returnsType.length() - 1);

                            // block to skip this if its a collection and we're not including them.
                            if ((!returnsCollection || includeCollections) && !StringUtils.isNullOrEmpty(returnsType)) {
                                // get the complex type
                                ComplexType returnsTable = findComplexType(md.schemas, returnsType);
                                if (returnsTable != null) {
                                    returnsComplexType = true;
                                    // get the complex type name
                                    returnsComplexTypeName = returnsTable.name;

                                    // use the name of the only collection property of complex type, if there is exactly one.
                                    if (!returnsCollection) {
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
                            if (p.bound && p.params.size() > 0 && columnEntityXref.containsKey(p.params.get(0).name)) {
                                ColumnDef xr = (ColumnDef) columnEntityXref.get(p.params.get(0).name);
                                if (xr.isFirstBound && xr.isCollection && xr.values.size() == 1) {
                                    output.setProperty("other:associatedtable", xr.values.get(0));
                                }
                            }
                            // check if params includes any complex type.
                            boolean hasComplexTypeParams = false;
                            if (p.params.size() > 0) {
                                for (ParamDef paramProp : p.params) {
                                    if (!paramProp.type.startsWith("Edm.")) {
                                        hasComplexTypeParams = true;
                                        break;
                                    }
                                }
                            }
                            // build http method.
                            String httpMethod = p.httpMethod;
                            if (StringUtils.isNullOrEmpty(httpMethod))
                                httpMethod = p.action ? "POST" : "GET";
                            output.setProperty("BaseSchemaName", getSchemaName(settings, requestOptions));
                            output.setProperty("BaseCatalogName", getCatalogName(settings, requestOptions));
                            output.setProperty("other:httpmethod", httpMethod);
                            output.setProperty("ProcedureName", p.name);
                            output.setProperty("other:schemanamespace", schema.namespace);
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
                            output.setProperty("other:functiontype", p.action ? "action" : "function");
                            output.setProperty("other:containsComplexTypeInput", StringUtils.toString(hasComplexTypeParams));
                            if (StringUtils.isNullOrEmpty(settings.get("_DetectedODataVersion")))
                                settings.set("_DetectedODataVersion", "" + md.version);

                            addExtraProperties(output);
                            output.commitRow();
                            processedProcedures.add(p.name);
                        }
                    }
                }
            }
        }
    }

    protected boolean isProcedureAllowed(FunctionDef p) {
        return true;
    }

    protected void addExtraProperties(DataStore store) throws ODataException {
    }
}
