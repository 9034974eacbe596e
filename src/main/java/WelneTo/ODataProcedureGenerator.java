/*
 * Builds stored-procedure metadata rows from OData service metadata. Once tables are loaded,
 * function and action definitions are read when the connection enables dynamic procedures. Each
 * schema's operations are grouped by name, and all overloads of a name are merged into one column
 * list keyed by column name. One procedure's input parameters are written from that list, followed
 * by result columns expanded from the first overload's return type. Column collection walks entity
 * sets, complex types and struct types, base types included, flattening nested properties into
 * dotted names, and result expansion tracks the types on the current path in a shared seen set to
 * stop cycles.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ODataProcedureGenerator extends BaseQueryConnection implements Navigable {

	@Override
	public String getName() {
	    return "";
	}

    @Override
    public void execute(DataStore store) throws ODataException {
    	loadTables(store);
    	loadFunctions(store);
    }
    
    public void loadFunctions(DataStore store) throws ODataException {
    	// No rows are written unless the connection property UseDynamicStoredProcedures is true;
    	// it defaults to false.
    	if (!connectionManager.getBoolean("UseDynamicStoredProcedures", false)) return;
    	
    	// The flag goes into the shared request options that invokeWithFeed receives below, and it
    	// stays set after this method returns.
    	requestOptions.setProperty("getfunctions", "true");

        MetadataLoader loader = new MetadataLoader();
        store.invokeWithFeed(loader, requestOptions);
        // Metadata is read only after invokeWithFeed has run the loader over the feed.
        Metadata meta = loader.getMetadata();
        processSchemaFunctions(meta, store, connectionManager);
        
        // The detected version is stored only when none exists yet, so an earlier value is kept.
        if (StringUtils.isEmpty(connectionManager.getProperty("_DetectedODataVersion"))) {
        	connectionManager.setProperty("_DetectedODataVersion", "" + meta.version);
        }
        
        loader.close();
    }
    
	private void processSchemaFunctions(Metadata meta, DataStore store, ConnectionManager connectionManager) throws ODataException
	{
		for (SchemaDef schema : meta.schemas) 
		{
			// Schemas without actions are skipped entirely.
			if (schema.actions == null) 
			{
				continue;
			}
			
			// Overloads that share a name form one group, and each group yields at most one
			// procedure.
			Hashtable<String, List<FunctionDef>> names = OperationModel.groupByName(schema);
			Enumeration<String> keys = names.keys();
			// The table and vector are reused for every name and cleared per group. The table
			// merges columns with the same name, and the vector keeps their output order.
			Hashtable<String, ColumnDef> columnsByName = new Hashtable<String, ColumnDef>();
			Vector<ColumnDef> columns = new Vector<ColumnDef>();
			
			while (keys.hasMoreElements())
			{
				List<FunctionDef> funcs = names.get(keys.nextElement());
				columnsByName.clear();
				columns.clear();
				
				// A group is emitted only when at least one overload maps all of its parameters.
				if (collectColumnMappings(schema, meta.schemas, columnsByName, columns, funcs))
				{
					// The procedure name and return type come from the first overload only, while
					// the columns merge every overload.
					FunctionDef func = funcs.get(0);
					emitInputParameters(store, schema, func.name, func.returnType, columns, connectionManager);
					// An operation without a return type gets input parameter rows only.
					if (func.returnType == null) continue;
					if (!func.returnType.startsWith("Edm."))
					{
						// The collection flag is true only for collections of named types:
						// Collection(NS.Order) gives true, Collection(Edm.String) gives false.
						// Each function starts with a fresh seen set.
						emitResultColumns(store, schema, meta.schemas, func.name, func.returnType, null, (func.returnType.startsWith("Collection(") && !func.returnType.startsWith("Collection(Edm.")), true, connectionManager, new HashSet<Object>());
					}
					else
					{
						// A primitive Edm return becomes a single RESULT_COLUMN named Result, with
						// OData name CData.Result.
						writeParameterProperties(store, func.name, "Result", func.returnType, "RESULT_COLUMN", null, null, "CData.Result", func.returnType, false, false, false, connectionManager.getSchemaName(), connectionManager.getCatalogName(), null);
					}
				}
			}
		}
	}
	
    /**
     * The bound and entity-set flags come from the first overload and are applied to all of them.
     * Every overload adds into the same table and vector, and the result is true when at least one
     * overload maps all of its parameters.
     */
    public static boolean collectColumnMappings(SchemaDef schema, Vector<SchemaDef> allSchemas, Hashtable<String, ColumnDef> columnsByName, Vector<ColumnDef> columns, List<FunctionDef> funcs) 
    {
    	int valid = 0;
    	boolean isbound = false;
    	boolean isentityset = false;
    	
    	for (int i = 0; i < funcs.size(); i++)
    	{
    		FunctionDef func = funcs.get(i);
    		if (i == 0)
    		{
    			isbound = func.bound;
    			isentityset = func.bindsCollection;
    		}
    		
    		if (collectColumnsForTerm(func, true, schema, allSchemas, columnsByName, columns, isbound, isentityset)) valid++;
    	}
		
    	return (valid >= 1);
    }

    public static boolean collectColumnsForTerm(FunctionDef func, boolean valid, SchemaDef schema,
                            Vector<SchemaDef> allSchemas, Hashtable<String, ColumnDef> columnsByName,
                            Vector<ColumnDef> columns, boolean isbound, boolean isentityset)
    {
    	Object[] objs = null;
    	
    	// The loop stops at the first parameter that fails, and columns added by earlier
    	// parameters stay in place.
    	for (int i = 0; valid && i < func.params.size(); i++)
    	{
    		boolean iscollection = false;
    		ParamDef param = func.params.get(i);
			String type = param.type;

			if (type.startsWith("Collection("))
			{
				iscollection = true;
				// This strips the wrapper: Collection(NS.Item) loses its 11-character prefix and
				// its closing parenthesis, leaving NS.Item.
				type = type.substring(11);
				type = type.substring(0, type.length() - 1);
				
				// Named-type collections of unbound operations, and any collection after the
				// binding parameter, become one aggregate column. The bound first parameter and
				// primitive collections of unbound operations go to addComplexColumn instead.
				if ((!type.startsWith("Edm.") && !isbound) || (isbound && i > 0))
				{
					valid = addAggregateColumn(schema, allSchemas, columns, param, type);
				}
				else
				{
					valid = addComplexColumn(schema, allSchemas, columnsByName, columns, param, i, type, isbound, iscollection, isentityset);
				}
			}
			else
			{
				valid = addComplexColumn(schema, allSchemas, columnsByName, columns, param, i, type, isbound, iscollection, isentityset);
			}
    	}
    	
    	return valid;
    }
    
    private static boolean addAggregateColumn(SchemaDef schema, Vector<SchemaDef> allSchemas, 
    							Vector<ColumnDef> columns, ParamDef param, String type)
    {
    	boolean valid = true;
    	// The parameter fails when its element type names an entity set. Otherwise a column such
    	// as items becomes itemsAggregate, typed Edm.String. It is added straight to the vector
    	// without the name table, so it is not merged with other columns.
    	boolean entityset = (findEntitySet(allSchemas, type) != null);
    	String name = param.name + "Aggregate";
    	ColumnDef colObj = new ColumnDef(false, false, "Edm.String", name, param.name, "Edm.String", false);
    	
    	if (entityset)
    	{
    		valid = false;
    	}
    	else
    	{
    		colObj.description = "This is an aggregate column and must contain the fully build JSON or XML object corresponding to the object this column references.";
    		columns.add(colObj);
    	}
    	
    	return valid;
    }
    
    private static boolean addComplexColumn(SchemaDef schema, Vector<SchemaDef> allSchemas, Hashtable<String, ColumnDef> columnsByName,
    					Vector<ColumnDef> columns, ParamDef param, int index, String type, boolean isbound, boolean iscollection,
    					boolean isentityset)
    {
    	boolean valid = false;
    	
    	if (!type.startsWith("Edm."))
		{
			// The binding parameter of a bound operation is handled here: a collection binds to an
			// entity set, and a single value is expanded from its type with isbound and valid
			// passed as true.
			if (isbound && index == 0)
			{
				if (iscollection)
				{
					valid = addEntitySetColumn(allSchemas, columnsByName, columns, param, type, iscollection, true, false);
				}
				else
				{
					EntitySetDef entityset = findEntitySet(allSchemas, type);
					// Each lookup runs only when the earlier ones found nothing, so an entity set
					// wins over a complex type, and a complex type wins over a struct.
					ComplexType complex = (entityset == null) ? findComplexType(allSchemas, type) : null;
					StructType struct = ((complex == null) && (entityset == null)) ? findStructType(allSchemas, type) : null;
					
					if (entityset != null)
					{
						valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, true, true, entityset, entityset.entityType, null, param.name + ".", valid);
					}
	    			else if (struct != null)
	    			{
	    				valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, true, true, null, null, struct, param.name + ".", valid);
	    			}
	    			else if (complex != null)
	    			{
	    				valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, true, true, null, complex, null, param.name + ".", valid);
	    			}
				}
			}
			else if (isentityset)
			{
				EntitySetDef entityset = findEntitySet(allSchemas, type);
				ComplexType complex = (entityset == null) ? findComplexType(allSchemas, type) : null;
				StructType struct = ((complex == null) && (entityset == null)) ? findStructType(allSchemas, type) : null;
				
				if (entityset != null)
				{
					valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, false, false, entityset, entityset.entityType, null, param.name + ".", valid);
				}
    			else if (struct != null)
    			{
    				valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, false, false, null, null, struct, param.name + ".", valid);
    			}
    			else if (complex != null)
    			{
    				valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, false, false, null, complex, null, param.name + ".", valid);
    			}
			}
			else
			{
				// In other cases only a SimpleType struct is accepted, and it becomes one column;
				// any other named type leaves valid false.
				StructType struct = findStructType(allSchemas, type);
				if (struct != null && struct instanceof SimpleType)
					valid = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, false, false, null, null, struct, param.name + ".", valid);
			}
		}
		else if (!isentityset && iscollection)
		{
			valid = false;
		}
		else
		{
			// A primitive scalar, or a primitive collection under the entity-set flag, becomes a
			// direct column. It is marked bound only when it is the binding parameter.
			valid = true;
			registerOutputColumn(param.name, columnsByName, columns, iscollection, (isbound && index == 0), type, param.name, null, param.name, type, false);
		}
    	
    	return valid;
    }
    
    private static boolean addEntitySetColumn(Vector<SchemaDef> allSchemas, Hashtable<String, ColumnDef> columnsByName, Vector<ColumnDef> columns, ParamDef param, String type, 
    										boolean iscollection, boolean isbound, boolean isenum)
    {
    	// A column listing the entity set is added only on a match, but the method returns true
    	// either way, so an unmatched type still counts as valid.
    	EntitySetDef entityset = findEntitySet(allSchemas, type);
    	
    	if (entityset != null)
    	{
    		registerOutputColumn(param.name, columnsByName, columns, iscollection, true, type, null, entityset, param.name, type, isenum);
    	}
    	
    	return true;
    }
    
    private static boolean addTypedColumns(SchemaDef schema, Vector<SchemaDef> allSchemas, Hashtable<String, ColumnDef> columnsByName, Vector<ColumnDef> columns, 
    			 			ParamDef param, String type, boolean iscollection, boolean isbound, boolean valid, EntitySetDef entityset, ComplexType complex, StructType struct, String prefix, boolean fields)
    {
    	// This recursively flattens a struct or complex type into columns named prefix plus
    	// property, so prefix order. with property id gives order.id. Base types are registered
    	// first, and the fields argument carries in whether any column exists yet.
    	StructType referencedStruct;
    	Object[] objs = null;
    	boolean baseFields = false;
    	Vector<Property> props;
    	
    	if (struct != null)
    	{
    		props = struct.properties;
    		if (!StringUtils.isEmpty(struct.baseTypeName))
    		{
	    		referencedStruct = findStructType(allSchemas, struct.baseTypeName);
	    		if (referencedStruct != null) baseFields = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, isbound, valid, entityset, null, referencedStruct, prefix, fields);
    		}
    	}
    	else
    	{
    		// An abstract complex type with no properties gives no columns and reports false.
    		if (complex.isAbstract && complex.properties.size() == 0)
    		{
    			return false;
    		}
    		
    		props = complex.properties;
    		if (complex.baseType != null) baseFields = addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, isbound, valid, entityset, complex.baseType, null, prefix, fields);
    	}
    	
    	// A column produced by a base type counts toward this call's result.
    	if (!fields && baseFields) fields = baseFields;

    	// A SimpleType gives one Edm.String enum column named by the prefix without its trailing
    	// dot, so status. becomes status. A type in the schema namespace has that namespace
    	// replaced by the alias: NS.Color becomes Alias.Color.
    	if (struct instanceof SimpleType)
    	{
    		String colType = type;
    		if (!StringUtils.isEmpty(schema.namespace) && colType.startsWith(schema.namespace))
    			colType = colType.replace(schema.namespace, schema.alias);
    		
    		registerOutputColumn(prefix.substring(0, prefix.length() - 1), columnsByName, columns, iscollection, isbound, "Edm.String", prefix.substring(0, prefix.length() - 1), entityset, param.name, colType, true);
    		fields = true;
    	}
    	else
    	{
	    	for (Property prop : props)
	    	{
	    		// Direct properties always become columns.
	    		if (prop.isDirect)
	    		{
	    			registerOutputColumn(prefix + prop.name, columnsByName, columns, iscollection, isbound, prop.type, prop.name, entityset, param.name, type, false);
	    			fields = true;
	    		}
	    		else 
	    		{
	    			// Non-direct properties are expanded only when valid and isbound are both
	    			// false and the property is either not navigable or primitive. In all other
	    			// cases they are skipped.
	    			if (!valid && (!isbound && (!prop.isNavigable || prop.type.startsWith("Edm."))))
	    			{
	    				if (!prop.type.startsWith("Edm.") && !prop.type.startsWith("Collection(Edm."))
	    				{
	    					// A named type recurses with the prefix extended by the property name,
	    					// so p. with addr gives p.addr.
	    					referencedStruct = findStructType(allSchemas, prop.type);
	    					if (referencedStruct != null)
	    						addTypedColumns(schema, allSchemas, columnsByName, columns, param, type, iscollection, isbound, valid, entityset, null, referencedStruct, (prefix == null) ? param.name + "." : prefix + prop.name + ".", fields);
	    					fields = true;
	    				}
	    				else
	    				{
	    					// Primitive properties get a column whose OData parameter type is the
	    					// property's own type rather than the owning type.
	    					registerOutputColumn(prefix + prop.name, columnsByName, columns, iscollection, isbound, prop.type, prop.name, entityset, param.name, prop.type, false);
	    					fields = true;
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	return fields;
    }
    
    private static void registerOutputColumn(String name, Hashtable<String, ColumnDef> columnsByName,
                    Vector<ColumnDef> columns, boolean iscollection, boolean isbound, String type,
                    String odataName, EntitySetDef entityset, String odataParamName, String odataParamType,
                    boolean isenum)
    {
        // A column is created the first time its name appears and reused after that, so merged
        // overloads share one ColumnDef.
        ColumnDef colObj = null;
        Object[] objs = null;
        
        if (columnsByName.containsKey(name))
        {
            colObj = columnsByName.get(name);
        }
        else
        {
            colObj = new ColumnDef(isbound, iscollection, type, name, odataParamName, odataParamType, isenum);
            columnsByName.put(name, colObj);

            boolean added = false;
            boolean foundgroup = false;
            
            // Keep columns of the same OData parameter together, sorted by name
            if (isbound && columns.size() > 0)
            {
            	// The scan finds the first column whose odataName equals this parameter name, then
            	// inserts before the first later column that sorts after the new name or belongs
            	// to another parameter. With p.a, p.c, q.x, the new p.b lands between p.a and p.c.
            	for (int i = 0; i < columns.size(); i++)
            	{
            		if (!foundgroup && columns.get(i).odataName.equals(odataParamName))
            		{
            			foundgroup = true;
            		}
            		
            		if (foundgroup && (name.compareTo(columns.get(i).name) < 0 || !columns.get(i).odataName.equals(odataParamName)))
            		{
            			columns.insertElementAt(colObj, i);
            			added = true;
            			break;
            		}
            	}
            }
            
            // Unbound columns, the first column, and a group with no later insertion point go to
            // the end.
            if (!added) columns.add(colObj);
        }
        
        // Entity set names build up as the column's values: the list is created lazily and
        // duplicates are skipped.
        if (entityset != null && (colObj.values == null || !colObj.values.contains(entityset.name)))
        {
        	if (colObj.values == null) colObj.values = new ArrayList<String>();
        	colObj.values.add(entityset.name);
        }
    }

    private void emitInputParameters(DataStore store, SchemaDef pkgSchema, String name,
                                String returnType, Vector<ColumnDef> columns, ConnectionManager connectionManager) throws ODataException
    {
        for (ColumnDef colObj : columns)
        {
            // Two or more entity sets produce an extra row, name_table, whose values are
            // comma-joined, so [Orders, Archive] gives Orders,Archive.
            if (colObj.values != null && colObj.values.size() > 1)
            {
				writeParameterProperties(store, name, colObj.name, colObj.type, "IN", null, null, 
						colObj.odataName, colObj.odataType, colObj.isFirstBound, colObj.isCollection, colObj.isEnumeration,
						connectionManager.getSchemaName(), connectionManager.getCatalogName(), colObj.description);
				
                StringBuilder literals = new StringBuilder();
                for (int i = 0; i < colObj.values.size(); i++)
                {
                    if (literals.length() > 0) literals.append(",");
                    literals.append(colObj.values.get(i));
                }
                
				writeParameterProperties(store, name, colObj.name + "_table", colObj.type, "IN", null, literals.toString(),
						colObj.odataName, colObj.odataType, colObj.isFirstBound, colObj.isCollection, colObj.isEnumeration,
						connectionManager.getSchemaName(), connectionManager.getCatalogName(), null);				
            }
            else if (colObj.values != null && colObj.values.size() == 1)
			{
				writeParameterProperties(store, name, colObj.name, colObj.type, "IN", colObj.values.get(0), null,
						colObj.odataName, colObj.odataType, colObj.isFirstBound, colObj.isCollection, colObj.isEnumeration,
						connectionManager.getSchemaName(), connectionManager.getCatalogName(), colObj.description);						
			}
            else
            {
				writeParameterProperties(store, name, colObj.name, colObj.type, "IN", null, null,
						colObj.odataName, colObj.odataType, colObj.isFirstBound, colObj.isCollection, colObj.isEnumeration,
						connectionManager.getSchemaName(), connectionManager.getCatalogName(), colObj.description);	
            }
        }
    }

    private void emitResultColumns(DataStore store, SchemaDef schema, Vector<SchemaDef> allSchemas,
                            String name, String typeName, String prefix, boolean iscollection, boolean processcollection,
                            ConnectionManager connectionManager, HashSet<Object> seen) throws ODataException
    {
		ComplexType complex = null;
		StructType struct = null;
		boolean fromcollection = false;

		// Only the top-level call, which has no prefix, unwraps a collection. fromcollection then
		// marks the columns written at that level as collections.
		if (typeName.startsWith("Collection(") && StringUtils.isEmpty(prefix))
		{
			typeName = typeName.substring(11, typeName.length() - 1);
			fromcollection = true;
		}
		
    	// Named types are looked up as complex first and then as struct. A type already in seen is
    	// skipped, and each type is removed after its expansion, so only the current path is
    	// tracked and siblings can reuse the same type.
    	if (!typeName.startsWith("Edm.") && !typeName.startsWith("Collection("))
    	{
			complex = findComplexType(allSchemas, typeName);
    		if (complex == null)
    		{
				struct = findStructType(allSchemas, typeName);
				if (struct != null && seen.add(struct))
				{
					if (struct instanceof SimpleType)
					{
					// A SimpleType result becomes one column under the current prefix.
					writeParameterProperties(store, name, prefix, typeName, "RESULT_COLUMN", null, null, prefix, typeName, false, fromcollection, false, connectionManager.getSchemaName(), connectionManager.getCatalogName(), null);
					}
					else
					{
						emitStructColumns(schema, allSchemas, store, struct, name, prefix, iscollection, false, processcollection, connectionManager, seen);
					}
					seen.remove(struct);
				}
    		}
    		else if (seen.add(complex))
    		{
        		emitTypeColumns(schema, allSchemas, store, complex, name, prefix, iscollection, false, connectionManager, seen);
        		seen.remove(complex);
    		}
    	}
    	else
    	{
    		// A primitive type, or a collection that is still wrapped because a prefix exists, is
    		// written as one result column. The store gets other:iscollection first when the
    		// caller flagged a collection.
    		if (iscollection) store.setProperty("other:iscollection", "true");
			writeParameterProperties(store, name, prefix, typeName, "RESULT_COLUMN", null, null, prefix, typeName, false, fromcollection, false, connectionManager.getSchemaName(), connectionManager.getCatalogName(), null);
    	}
    }

    private void emitTypeColumns(SchemaDef pkgSchema, Vector<SchemaDef> allSchemas, DataStore store,
                        ComplexType type, String name, String prefix, boolean iscollection, boolean processcollection,
                        ConnectionManager connectionManager, HashSet<Object> seen) throws ODataException
    {
        // Base type columns come first, then each property recurses with a dotted prefix, so
        // Customer with Name gives Customer.Name, which is later written as Customer_Name.
        if (type.baseType != null)
        {
            emitTypeColumns(pkgSchema, allSchemas, store, type.baseType, name, prefix, iscollection, processcollection, connectionManager, seen);
        }

        for (Property prop : type.properties)
        {
            emitResultColumns(store, pkgSchema, allSchemas, name, prop.type, 
            			(!StringUtils.isEmpty(prefix) ? prefix + "." : "") + prop.name, iscollection, false, connectionManager, seen);
        }
    }
    
	protected void emitStructColumns(SchemaDef pkgSchema, Vector<SchemaDef> allSchemas, DataStore store, StructType type, String name, String prefix, boolean iscollection, boolean addcollection, boolean processcollection,
							ConnectionManager connectionManager, HashSet<Object> seen) throws ODataException
	{
		// The base type name is resolved as a complex type only.
		if (!StringUtils.isEmpty(type.baseTypeName))
		{
			ComplexType complex = findComplexType(allSchemas, type.baseTypeName);
			if (complex != null)
				emitTypeColumns(pkgSchema, allSchemas, store, complex, name, prefix, iscollection, addcollection, connectionManager, seen);
		}
		
		// Unwrap collection properties only when exactly one such property exists
		boolean pickaggs = false;
		// Only a non-collection level with processcollection set is examined, and primitive
		// collections do not count. With Lines: Collection(NS.Line) and Tags: Collection(NS.Tag),
		// pickaggs ends false; with Lines alone, it ends true.
		if (processcollection && !iscollection)
		{
			for (Property prop : type.properties)
			{
				if (!pickaggs && prop.type.startsWith("Collection(") && !prop.type.startsWith("Collection(Edm."))
				{
					pickaggs = true;
				}
				else if (pickaggs && prop.type.startsWith("Collection(") && !prop.type.startsWith("Collection(Edm."))
				{
					pickaggs = false;
					break;
				}
			}
		}
		
		for (Property prop : type.properties)
		{
			String propType = prop.type;
			
			if (pickaggs && propType.startsWith("Collection(") && !propType.startsWith("Collection(Edm."))
			{
				// The unwrapped Lines becomes NS.Line, so its members expand as ordinary nested
				// columns.
				propType = propType.substring(11, propType.length() - 1);
			}
			
			// These types go straight through, and a collection type is written as one column
			// because emitResultColumns does not unwrap when a prefix is present.
			if (propType.startsWith("Edm.") || propType.startsWith("Collection("))
			{
				emitResultColumns(store, pkgSchema, allSchemas, name, propType, 
						(!StringUtils.isEmpty(prefix) ? prefix + "." : "") + prop.name, iscollection, false, connectionManager, seen);
				continue;
			}
			
			ComplexType complex = findComplexType(allSchemas, propType);
			if (complex != null)
			{
				emitResultColumns(store, pkgSchema, allSchemas, name, propType, 
        			(!StringUtils.isEmpty(prefix) ? prefix + "." : "") + prop.name, iscollection, false, connectionManager, seen);
				continue;
			}
			
			// Skip self references and types already being expanded
			StructType struct = findStructType(allSchemas, propType);
			if (struct != null)
			{
				if (struct == type || seen.contains(struct)) continue;
			}

			// Remaining types, including names that match nothing, go through emitResultColumns,
			// which writes nothing when neither lookup matches.
			emitResultColumns(store, pkgSchema, allSchemas, name, propType, 
        			(!StringUtils.isEmpty(prefix) ? prefix + "." : "") + prop.name, iscollection, false, connectionManager, seen);
		}			
	}

    protected void writeParameterProperties(DataStore store, String methodName, String name, 
                            String type, String paramType, String tableName, String csvTableValues,
                            String odataName, String odataType, boolean isbound, boolean isCollection, boolean isEnum,
                            String schemaName, String catalogName, String description) throws ODataException
    {
        // The schema and catalog from the connection or request options take precedence over the
        // values passed in.
        store.setProperty("BaseSchemaName", StringUtils.defaultIfEmpty(schemaOf(connectionManager, requestOptions), schemaName));
        store.setProperty("BaseCatalogName", StringUtils.defaultIfEmpty(catalogOf(connectionManager, requestOptions), catalogName));
        store.setProperty("ProcedureName", methodName);
        // An empty or null name becomes output, and dots become underscores, so a.b gives a_b.
        store.setProperty("ParameterName", (name == null || name.length() <= 0) ? "output" : name.replace('.', '_'));
        store.setProperty("DataTypeName", isCollection ? "string" : EdmTypes.toTypeName(EdmTypes.typeCode(type, false)));
        store.setProperty("Direction", paramType);
        
        // The dotted original is kept only when the first dot is not at position 0.
        if (name != null && name.indexOf('.') > 0)
        {
        	store.setProperty("other:heirarchy", name);
        }
        
        if (!StringUtils.isEmpty(tableName))
        {
            store.setProperty("other:associatedtable", tableName);
        }
        
        if (!StringUtils.isEmpty(csvTableValues))
        {
        	store.setProperty("other:values", csvTableValues);
        }
        
        // The OData name is recorded only when it differs from the procedure name.
        if (!StringUtils.isEmpty(odataName) && !methodName.equals(odataName))
        {
        	store.setProperty("other:odataparamname", odataName);
        }
        
        // Collections wrap the OData type, so NS.Line gives Collection(NS.Line).
        if (isCollection) 
        {
            store.setProperty("other:odataparamtype", "Collection(" + odataType + ")");
        }
        else
        {
            store.setProperty("other:odataparamtype", odataType);
        }
        
        if (isEnum) store.setProperty("other:isenumeration", "true");
        
        if (isbound) store.setProperty("other:isfirstbound", "true");
        
        if (StringUtils.contains(name, "aggregate", true)) store.setProperty("other:isaggregate", "true");
        
        if (description != null)
        {
        	store.setProperty("Description", description);
        }
        
        // A bound collection with an associated table, other than a _table row, clears the schema
        // through ItemAdapter instead of calling finishRow.
        if (isbound && isCollection && !name.endsWith("_table") && !StringUtils.isEmpty(tableName))
        	((ItemAdapter) store.getSchema()).clear("*");
        else
        	store.finishRow();
    }
}
