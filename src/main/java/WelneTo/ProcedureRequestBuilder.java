/*
 * Builds and dispatches an HTTP request that calls a single stored procedure or OData operation.
 * loadProcedure reads the "query" settings from the data store, resolves exactly one matching
 * routine and splits its parameters into input and output sets held in fields, which
 * executeProcedure then reads. executeProcedure sorts the supplied inputs in two passes into
 * bound-table keys and named parameter groups, builds the URL, and writes the groups into a JSON
 * or XML body or into the URL. It then sets result-shaping request options and dispatches a
 * SearchOperation. execute calls initialize, loadProcedure and executeProcedure in that order.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ProcedureRequestBuilder extends BaseRequestBuilder implements RequestBuilder {
	/**
	 * When true, key values and function parameters are wrapped as (a,b); when false they form a
	 * query string that starts with ? and is joined by &.
	 */
	protected boolean useParens		= true;
	/**
	 * Set by loadProcedure from the data store's "query" object; executeProcedure builds nothing
	 * unless it reports a procedure call.
	 */
	protected Settings queryContext = null;
	/**
	 * When set, it supplies the input entries directly; otherwise inputs are gathered from the
	 * data store by declared input name.
	 */
	protected ParamListSource paramListSource	= null;
	/**
	 * Routines matching catalog, schema and name; loadProcedure throws unless exactly one is
	 * found, and executeProcedure uses element 0.
	 */
	protected Routine [] procedures = null;
	/**
	 * Parameters with mode 1 or 2, looked up by name without a leading @ while inputs are
	 * classified.
	 */
	protected ParamSet inputParams = null;
	/**
	 * Parameters with modes 2 to 5, used to decide how the result is read.
	 */
	protected ParamSet outputParams = null;
	protected String procedureName = null;
	protected String schema = null;
	protected String catalog = null;
	/**
	 * When true, non-GET calls still put their parameters in the URL instead of a request body.
	 */
	protected boolean legacyBody	= false;

	@Override
	public String getName(){ return ""; }

	@Override
	public void execute(DataStore context)
		throws RequestException
	{
		initialize(context);

		// Resolve the procedure metadata, then build the request that calls it.
		loadProcedure(context);
		executeProcedure(context);
	}

	/**
	 * Returns the "odatabodyformat" object from settings, or a new default chosen by version: 3.0
	 * gives FormatV3 and 4.0 gives FormatV4. A format with an empty date format gets this
	 * builder's date, date-time, time and timestamp formats.
	 */
	private BodyFormat bodyFormat(double requestVersion)
		throws RequestException
	{
		BodyFormat odataformat	= (BodyFormat)settings.getObject("odatabodyformat");

		if(odataformat == null){
			if(requestVersion <= 3.0) odataformat	= new FormatV3();
			else odataformat	= new FormatV4();
			odataformat.setDefault(true);
		}

		if(StringUtils.isEmpty(odataformat.getDateFormat())){
			odataformat.setFormats(getDateFormat(), getDateTimeFormat(), getTimeFormat(), getTimestampFormat(), null);
		}

		return odataformat;
	}

// ************************************** DB FUNCTIONALITY *************************************************

	public void executeProcedure(DataStore context)
		throws RequestException
	{
		// Registration comes before the feature check, so it happens even when dynamic stored
		// procedures are off.
		connection.registerOperations("insert,update,delete", "ExecProcedure");
		// UseDynamicStoredProcedures defaults to false, and in that case no request is built or
		// dispatched.
		if(!connection.getBoolean("UseDynamicStoredProcedures", false)) return;

		// Lets executeProcedure run without execute; metadata is loaded only when none of these
		// three fields has been set.
		if(queryContext == null && procedures == null && inputParams == null) loadProcedure(context);

		if(queryContext.isProcedureCall()){

			Routine proc			= procedures[0];
			// First-bound entries other than the _table selector; these are later matched to the
			// key columns of the bound table.
			List<ParamEntry> bodyPositionalParams			= new ArrayList<ParamEntry>();
			// Remaining entries grouped by OData parameter name; each group becomes one body
			// entity or a run of URL parameters.
			Hashtable<String, ParamGroup> bodyNamedParams	= new Hashtable<String, ParamGroup>();

			if(procedures != null && procedures.length == 1 && inputParams != null){

				String httpMethod	= proc.getProperty("other:httpmethod");
				String firstBoundTable	= null;
				// A table named on the routine itself; when present, the first pass is skipped and
				// the URL starts at that table's href.
				String collectionTable	= proc.getProperty("other:associatedtable");
				String navPropertyName	= null;
				UrlBuilder associatedMeta = null;

				ParamList<ParamEntry> inputs			= null;

				if(paramListSource != null) inputs	= paramListSource.getParams();
				else {

					inputs	= new ParamList<ParamEntry>();

					// Only declared inputs with a non-empty value in the data store are sent, each
					// wrapped as a STRING value.
					for(int x = 0; x < inputParams.getCount(); x++){
						String pName	= inputParams.getNameAt(x);
						if(StringUtils.isEmpty(context.getParam(pName))) continue;
						inputs.add(new ParamValue(pName, new TypedValue(ValueType.STRING, context.getParam(pName))));
					}
				}

				// First pass to find the table referenced by a first-bound parameter
				String tableSubstitutionName	= null;
				UrlBuilder subMeta	= null;
				String paramName	= null;
				RoutineParam paramMeta	= null;

				boolean bodyNavParamExists	= false;

				if(StringUtils.isEmpty(collectionTable)){

					for(ParamEntry ent : inputs){
						paramName	= ent.getName();
						// Names may arrive as @id; the @ is stripped so they match metadata names.
						if(paramName.startsWith("@")) paramName	= paramName.substring(1);

						paramMeta	= inputParams.getByName(paramName);

						if(paramMeta != null){

							bodyNavParamExists	= StringUtils.toBoolean(paramMeta.getProperty("other:isfirstbound"), false);
							// A first-bound parameter names its table through its own
							// associatedtable property.
							tableSubstitutionName	= bodyNavParamExists ? paramMeta.getProperty("other:associatedtable") : null;

							// Fallback case: an input-mode first-bound parameter whose name ends
							// in _table carries the table name as its value. That value must
							// appear in the parameter's comma-separated values property, or an
							// error is thrown.
							if(bodyNavParamExists && tableSubstitutionName == null && paramMeta.getMode() == 1 && paramMeta.getName().endsWith("_table") && ent.getValue() != null){

								tableSubstitutionName	= ent.getValue().unwrap().asString((String)null);
								if(!StringUtils.contains(StringUtils.split(paramMeta.getProperty("other:values"), true, ","), tableSubstitutionName, true))
									throw ErrorFactory.error("Table option [ {0} ] specified for {1} is not available. Please pick from the available options of [ {2} ]", tableSubstitutionName, paramMeta.getName(), paramMeta.getProperty("other:values"));
							}

							// The first table name found ends the pass, so later parameters are
							// not consulted.
							if(!StringUtils.isEmpty(tableSubstitutionName)) break;
						}
					}
				}

				// Second pass to process all entries, creating param groups
				for(ParamEntry ent : inputs){
					paramName	= ent.getName();
					if(paramName.startsWith("@")) paramName	= paramName.substring(1);

					paramMeta	= inputParams.getByName(paramName);
					// Reset for each entry so the previous entry's classification does not carry
					// over.
					bodyNavParamExists	= false;
					boolean bListParam	= false;

					// Once collectionTable is non-empty, whether set on the routine or below,
					// every further entry skips this block and goes to a named group.
					if(paramMeta != null && StringUtils.isEmpty(collectionTable)){
						bListParam	= paramMeta.getProperty("other:odataparamtype").startsWith("Collection(");
						bodyNavParamExists	= StringUtils.toBoolean(paramMeta.getProperty("other:isfirstbound"), false);
					}

					// Key values for the bound table; the _table selector is left out because it
					// names the table rather than a key.
					if(bodyNavParamExists && !StringUtils.isEmpty(tableSubstitutionName) && !paramName.endsWith("_table")) 
						bodyPositionalParams.add(ent);

					// The first non-collection bound entry fixes the bound table and its
					// navigation property name.
					if(bodyNavParamExists && !StringUtils.isEmpty(tableSubstitutionName) && firstBoundTable == null && !bListParam){
						firstBoundTable	= tableSubstitutionName;
						navPropertyName	= paramMeta.getProperty("other:odataparamname");
					} else if(bodyNavParamExists && !StringUtils.isEmpty(tableSubstitutionName) && StringUtils.isEmpty(collectionTable) && bListParam){
						collectionTable	= tableSubstitutionName;
						navPropertyName	= paramMeta.getProperty("other:odataparamname");
					} else if(bodyNavParamExists && !StringUtils.isEmpty(tableSubstitutionName) && !firstBoundTable.equals(tableSubstitutionName)){

						if(paramMeta.getProperty("other:odataparamname").equals(navPropertyName) && paramName.endsWith("_table"))
							firstBoundTable	= tableSubstitutionName;
						else throw ErrorFactory.error("Unable to honor the request. Keys from tables [{0}] and [{1}] were referenced, but only one may be used at a time.", firstBoundTable, tableSubstitutionName);

					} else if(!bodyNavParamExists) {

						// Every entry that is not first-bound must have metadata, because its
						// OData name decides its group.
						if(paramMeta == null) throw ErrorFactory.error("Unable to determine how to handle the parameter [{0}].", paramName);
						// Group each remaining param by its OData param name for the post body
						String oDataParamName	= paramMeta.getProperty("other:odataparamname");
						ParamGroup group	= null;

						// Entries that share an OData name join one group; the group's table comes
						// from whichever entry created it.
						if(bodyNamedParams.containsKey(oDataParamName)){
							group	= bodyNamedParams.get(oDataParamName);
						} else {
							group	= new ParamGroup();
							group.table = paramMeta.getProperty("other:associatedtable");
							group.name = oDataParamName; // param name for the body
							bodyNamedParams.put(group.name, group);
						}
						
						// Hashtable keys, so the body and URL later list parameters in hash order,
						// not input order.
						group.params.put(ent, paramMeta);
					}

				}

				// Build the URL
				StringBuilder url		= new StringBuilder();
				// true: the procedure name is appended without its schema namespace
				boolean boundAgainstInstance	= true;
				ParamEntry nextEntry		= null;
				RoutineParam nextValue		= null;

				String postBody	= null;

				// The URL base is chosen in this order: collection table href, bound table href
				// with its keys, baseUrl, then the "url" request option.
				if(!StringUtils.isEmpty(collectionTable)){

					associatedMeta	= MetaLookup.getTable(context, collectionTable, false);

					url.append(associatedMeta.getProperty("other:TableHref"));
					// Operations addressed at a table set are qualified with the schema namespace
					// below.
					boundAgainstInstance	= false;

				} else if( !StringUtils.isEmpty(firstBoundTable)){

					associatedMeta	= MetaLookup.getTable(context, firstBoundTable, false);

					ColumnSetBuilder tableColumns	= MetaLookup.getColumns(context, firstBoundTable);
					ColumnInfo col	= null;
					Hashtable<String, EdmProperty> requiredProcInputs	= new Hashtable<String, EdmProperty>();
					EdmProperty inputParam	= null;
					String heir		= null;

					// Every key column of the bound table needs a matching input
					for(int x = 0; x < tableColumns.size(); x++){

						// Each key column is matched to a positional entry by its hierarchy. The
						// first segment is dropped, dots become underscores, and the result must
						// equal the column name ignoring case; for example Order.Customer.Id gives
						// Customer_Id.
						if( tableColumns.get(x).isKey() ){
							col	= tableColumns.get(x);
							inputParam	= null;

							for(ParamEntry ent : bodyPositionalParams){

								paramName	= ent.getName();
								if(paramName.indexOf('@') == 0) paramName	= paramName.substring(1);
								paramMeta		= inputParams.getByName(paramName);
								heir			= paramMeta.getProperty("other:heirarchy");
								if(StringUtils.isEmpty(heir)) continue;
								heir	= heir.substring(heir.indexOf('.') + 1);
								heir	= heir.replace('.', '_');
								if(StringUtils.equalsIgnoreCase(col.getName(), heir)){
									inputParam	= createParam(context, col);
									inputParam.value	= ent.getValue().unwrap().asString((String)null);
									break;
								}
							}

							// A key column with no matching entry, or with an empty value below,
							// fails the call and names the column in exception.required_columns.
							if(inputParam == null)
								throw ErrorFactory.wrap(
									ErrorFactory.errorBuilder("Missing primary key input for [{0} {1}].", col.getTableName(), col.getName())
									.param("exception.required_columns", col.getName())
									.build());

							if(StringUtils.isEmpty(inputParam.value))
								throw ErrorFactory.wrap(
									ErrorFactory.errorBuilder("Missing primary key input for parameter [{0}].", col.getName())
									.param("exception.required_columns", col.getName())
									.build());

							// Keyed by column name, so key order in the URL follows hash order.
							requiredProcInputs.put(col.getName(), inputParam);
						}
					}

					String tableHref	= associatedMeta.getProperty("other:TableHref");

					String pName	= null;
					if(requiredProcInputs.size() > 0){
						Enumeration<String> names	= requiredProcInputs.keys();
						while(names.hasMoreElements()){

							pName	= names.nextElement();
							inputParam	= requiredProcInputs.get(pName);
							String value	= ValueFormatter.formatValue(inputParam.type, inputParam.value, getProtocolVersion(), "", false, getDateFormat(), getTimeFormat(), getTimestampFormat(), formatLocale, true);

							// The first key opens the segment with ( or ?, and later keys add , or
							// &.
							if(url.length() == 0){
								boundAgainstInstance	= false;
								url.append(tableHref).append((useParens ? "(" : "?"));
							}else if(useParens) url.append(",");
							else url.append("&");

							// One key gives a bare value such as Orders(5); several give encoded
							// name=value pairs such as Orders(OrderId=5,Line=2), using the
							// internal column name when it is set.
							if(requiredProcInputs.size() > 1) url.append(StringUtils.urlEncode(StringUtils.defaultIfEmpty(inputParam.columnName, pName))).append("=").append(value);
							else url.append(value);

						}

						if(useParens) url.append(")");
					} else {
						// A bound table without key columns is addressed by its plain href.
						boundAgainstInstance	= false;
						url.append(tableHref);
					}
				} else if( !StringUtils.isEmpty(baseUrl) ){
					url.append(baseUrl);
				} else if(!StringUtils.isEmpty(this.requestOptions.get("url"))) {
					url.append(this.requestOptions.get("url"));
				}

				// Adds a separator before the operation name, so .../Orders(5) becomes
				// .../Orders(5)/. An empty URL stays empty, because lastIndexOf returns -1 and
				// length minus 1 is also -1.
				if(url.lastIndexOf("/") != (url.length() - 1)) url.append('/');

				// Instance-bound calls use the bare name; all others use namespace.name, such as
				// NS.DoWork.
				url.append(boundAgainstInstance ? proc.getName() : proc.getProperty("other:schemanamespace") + "." + proc.getName());
				// In parens mode, functions take their parameters inside parentheses after the
				// name and other operations get nothing there; non-parens mode always starts a
				// query string.
				boolean functiontype	= StringUtils.equalsIgnoreCase(procedures[0].getProperty("other:functiontype"), "function");
				if(useParens) url.append(functiontype ? "(" : "");
				else url.append("?");

				// Non-GET calls send named groups in a body unless legacyBody is set; GET calls
				// put them in the URL.
				if(!httpMethod.equals("GET") && !legacyBody){

					StringBuilder payload		= new StringBuilder();
					UrlBuilder tables[]		= null;

					try{
						// All tables are read only so the first one can decide the body content
						// type; an xml content type switches every write below to XML.
						tables	= connection.getTables(null, null, null);
					}catch(Exception e){
						throw ExceptionUtil.wrap(e);
					}

					String contentType	= getContentType(tables[0]);

					String paramGroupName	= null;
					ParamGroup paramGroup	= null;

					Hashtable<String, EdmProperty> params	= new Hashtable<String, EdmProperty>();

					Enumeration<String> keys	= bodyNamedParams.keys();
					while(keys.hasMoreElements()){ // one entity

						paramGroupName	= keys.nextElement();
						paramGroup	= bodyNamedParams.get(paramGroupName);

						// One map is reused for every group, so it is cleared before each group
						// fills it.
						params.clear();

						ColumnSetBuilder tableColumns		= null;
						EntityRef ref	= null;

						// A group tied to a table takes its namespace and entity name from the
						// table metadata, falling back to the first column's properties.
						if(!StringUtils.isEmpty(paramGroup.table)){
							ref		= new EntityRef();
							subMeta		= MetaLookup.getTable(context, paramGroup.table, true);
							tableColumns		= MetaLookup.loadColumns(context, subMeta.getSchemaName(), subMeta.getCatalogName(), paramGroup.table);
							ref.namespace		= StringUtils.defaultIfEmpty(subMeta.getProperty("other:schemanamespace"), tableColumns.get(0).getProperty("other:schemanamespace"));
							ref.entityName	= StringUtils.defaultIfEmpty(subMeta.getProperty("other:entityname"), tableColumns.get(0).getProperty("other:entityname"));
						}

						Enumeration<ParamEntry> names	= paramGroup.params.keys();
						while(names.hasMoreElements()){

							nextEntry	= names.nextElement();
							nextValue	= paramGroup.params.get(nextEntry);

							String parentHeir	= nextValue.getProperty("other:heirarchy");

							// A dotted hierarchy under a table-backed group names a column of that
							// table, found the same way as key columns; a NULL-typed value is kept
							// as null.
							if(tableColumns != null && parentHeir != null && parentHeir.indexOf('.') > -1){

								// Nested param: map it to a column of the associated table
								String substitutionColName	= parentHeir.substring(parentHeir.indexOf('.') + 1 );
								substitutionColName	= substitutionColName.replace('.', '_');
								if( tableColumns.findColumn(substitutionColName) == null){
									throw ErrorFactory.error("Unable to determine how to reference the parameter [{0}] against the table [{1}].",
										nextValue.getName(), paramGroup.table);
								}

								EdmProperty col		= createParam(context, tableColumns.findColumn(substitutionColName));
								if(nextEntry.getValue().unwrap().getType() == ValueType.NULL) col.value	= null;
								else col.value	= nextEntry.getValue().unwrap().asString((String)null);
								// Keyed by lower-case column name, so when two entries map to one
								// column only the last is kept.
								params.put(col.name.toLowerCase(), col);

							} else if(paramGroup.params.size() > 1 || (parentHeir != null && parentHeir.indexOf('.') > -1)){

								String substitutionColName	= nextValue.getProperty("other:heirarchy");
								substitutionColName	= substitutionColName.substring(substitutionColName.indexOf('.') + 1);
								substitutionColName	= substitutionColName.replace('.', '_');

								EdmProperty col	= new EdmProperty();
								String paramdetails = nextValue.getProperty("other:odataparamtype");

								if(StringUtils.isEmpty(paramdetails) || !paramdetails.startsWith("Edm.")){
									throw ErrorFactory.error("Unable to determine how to handle the parameter [{0}].", nextValue.getName());
								}

								col.name	= nextValue.getName();
								col.type	= paramdetails;
								col.columnName	= substitutionColName;
								col.value	= nextEntry.getValue().unwrap().asString((String)null);

								params.put(col.columnName.toLowerCase(), col);

							} else {

								// Single primitive param written directly into the body
								String paramdetails = nextValue.getProperty("other:odataparamtype");

								// A lone entry is written straight into the body only if it is a
								// primitive Edm type or a collection of one.
								if(StringUtils.isEmpty(paramdetails) ||
									!(paramdetails.startsWith("Edm.") ||
									  paramdetails.startsWith("Collection(Edm.") ||
									  paramdetails.startsWith("#Collection(Edm."))){

									throw ErrorFactory.error("Unable to determine how to handle the parameter [{0}].", nextValue.getName());
								}

								EdmProperty col		= new EdmProperty();
								col.name	= nextValue.getName();
								col.type		= paramdetails;

								col.columnName		= nextValue.getName();

								col.value	= nextEntry.getValue().unwrap().asString((String)null);

								// Aggregate parameters are written raw under their OData name
								// through appendParam.
								if(StringUtils.toBoolean(nextValue.getProperty("other:isaggregate"), false)){

									col.columnName = StringUtils.defaultIfEmpty(nextValue.getProperty("other:odataparamname"), nextValue.getName());
									appendParam(col, payload, getProtocolVersion(), contentType);

								} else if(contentType.contains("xml")){

									payload.append(ValueFormatter.paramToXml(col, "  ", getProtocolVersion()));

								} else {

									// JSON entries are joined with a comma and CRLF; XML entries
									// above are simply concatenated.
									payload.append(payload.length() > 0 ? ",\r\n" : "").append(ValueFormatter.paramToJson(col, "  ", getProtocolVersion()));
								}
							}
						}

						// Only groups that produced properties are written, each as a nested
						// entity named after the group.
						if(params != null && params.size() > 0){

							String schemaName	= "";
							String tableName	= "";

							// Type names come from the table reference when there is one,
							// otherwise from the routine's namespace and the group name.
							if(ref != null){
								schemaName	= ref.namespace;
								tableName	= ref.entityName;
							}else{
								schemaName	= proc.getProperty("other:schemanamespace");
								tableName	= paramGroupName;
							}

							if(contentType.contains("xml")){
										
								payload.append("  <" + paramGroup.name + ">");

								payload.append(
									ValueFormatter.entityToXml("","","  ", null, null, params,
									getProtocolVersion(),
									bodyFormat(getProtocolVersion()), "")
									);

								payload.append("  </" + paramGroup.name + ">");

							} else {

								payload.append(payload.length() > 0 ? ",\r\n" : "").append("  \"" + paramGroup.name + "\": ");
								payload.append(
									ValueFormatter.entityToJson("","","  ", schemaName, tableName, params,
									getProtocolVersion(),
									bodyFormat(getProtocolVersion()), this.serializerSettings, "storedprocedure")
									);
							}
						}
					}

					// No content gives an empty body, XML is sent as built, and JSON is wrapped in
					// braces, for example {CRLF  "x": 1CRLF}.
					if(payload.length() == 0) postBody	= "";
					else if(contentType.contains("xml")) postBody	= payload.toString();
					else postBody	= "{\r\n" + payload.toString() + "\r\n}";

				} else {

					// Params go into the URL
					boolean firstParam	= true;
					String paramval		= null;
					String paramGroupName	= null;
					ParamGroup paramGroup	= null;

					Enumeration<String> keys	= bodyNamedParams.keys();

					while(keys.hasMoreElements()){ // one entity
						paramGroupName	= keys.nextElement();
						paramGroup	= bodyNamedParams.get(paramGroupName);

						Enumeration<ParamEntry> names	= paramGroup.params.keys();
						while(names.hasMoreElements()){

							nextEntry	= names.nextElement();
							nextValue	= paramGroup.params.get(nextEntry);
							paramName	= nextValue.getProperty("other:odataparamtype");
							// Strips the Collection( wrapper (11 characters) and the closing
							// parenthesis, so Collection(Edm.Int32) is formatted as Edm.Int32.
							if(paramName.startsWith("Collection("))
								paramName	= paramName.substring(11, paramName.length() - 1);

							String type	= "";
							// Only enumeration parameters pass their type as the extra type
							// argument to the formatter.
							if(StringUtils.toBoolean(nextValue.getProperty("other:isenumeration"), false))
								type	= paramName;

							paramval	= ValueFormatter.formatValue(paramName, nextEntry.getValue().unwrap().asString((String)null), getProtocolVersion(), type, false, getDateFormat(), getTimeFormat(), getTimestampFormat(), formatLocale, true);

							// The first parameter follows the opening ( or ? directly; later ones
							// are joined by , or &.
							url.append((firstParam == false) ? (useParens?"," : "&") : "")
								.append(nextValue.getProperty("other:odataparamname"))
								.append("=").append(paramval);

							firstParam	= false;
						}
					}
				}

				// Closes the function's parameter list opened after the name.
				if(useParens && functiontype) url.append(")");

				int oCount	= 0;
				boolean isCollectionFunction	= false;
				String headentity	= "";

				boolean bHasReturnValue	= StringUtils.toBoolean(proc.getProperty("other:returnscomplextype"), false);
				boolean bHasRawValue	= StringUtils.toBoolean(proc.getProperty("other:returnsprimitivetype"), false);

				if(!isCustomResult()){
					// A complex return with a name is read as a navigation entity pushed under
					// that name.
					if(bHasReturnValue && !StringUtils.isEmpty(proc.getProperty("other:returnsname"))){
						this.requestOptions.set("parenttype", "NavigationEntity");
						this.requestOptions.set("pushonnavigation", proc.getProperty("other:returnsname"));
					} else if(bHasRawValue){

						// A primitive return maps the paths d/<name>, value and <name> to the
						// first output parameter's name, or to an empty name when there are no
						// outputs.
						String selectname	= "";
						if(outputParams.getCount() > 0) selectname	= outputParams.getNameAt(0);
						this.requestOptions.add("setcustompaths", "/json/d/");
						this.requestOptions.add("setcustompaths", "/json/");
						this.requestOptions.add("elementmap:path", "d/" + proc.getName());
						this.requestOptions.add("elementmap:path", "value");
						this.requestOptions.add("elementmap:name", selectname);
						this.requestOptions.add("elementmap:name", selectname);
						this.requestOptions.set("repeatpath", proc.getName());
						this.requestOptions.add("elementmap:path", proc.getName());
						this.requestOptions.add("elementmap:name", selectname);

					} else {

						RoutineParam outputParam			= null;
						String paramdetails	= null;

						// Only the first two output params are inspected
						for(int x = 0; x < outputParams.getCount(); x++){
							// oCount counts the outputs inspected and grows only in this branch,
							// so it stays 0 for complex or primitive returns.
							oCount++;

							outputParam	= outputParams.getAt(x);
							paramdetails	= outputParam.getProperty("other:odataparamtype");

							// The last inspected output decides parenttype: EntitySet for a
							// flagged collection or a collection of a non-primitive type,
							// otherwise Singleton.
							if(StringUtils.toBoolean(outputParam.getProperty("other:iscollection"), false) || (paramdetails.startsWith("Collection(") && !paramdetails.startsWith("Collection(Edm."))) this.requestOptions.set("parenttype", "EntitySet");
							else this.requestOptions.set("parenttype", "Singleton");

							// A collection of primitives marks a collection function headed by
							// that output's OData name.
							if(paramdetails.startsWith("Collection(Edm.")){
								isCollectionFunction	= true;
								headentity		= outputParam.getProperty("other:odataparamname");
							}

							if(oCount > 1) break;
						}
					}

				}

				// Applies only when exactly one output was inspected; dots become slashes, so a.b
				// becomes /a/b.
				if(isCollectionFunction && oCount == 1) this.requestOptions.set("xpathentityname", "/" + headentity.replace(".", "/"));

				this.requestOptions.set("url", url.toString());
				this.requestOptions.set("httpmethod", httpMethod);
				// postBody stays null when parameters went into the URL.
				this.requestOptions.set("postdata", postBody);
				this.requestOptions.set("addHeadersToOutput", "false");

				this.requestOptions.set("operation", "function");
				// All request details travel in requestOptions, and dispatching a SearchOperation
				// sends the call.
				context.dispatch(new SearchOperation(), this.requestOptions);
			}
		}
	}

	/**
	 * XML payloads get the raw value. JSON payloads get "name": value with the value unquoted, for
	 * example "count": 5, and entries are joined by a comma and CRLF.
	 */
	private void appendParam(EdmProperty col, StringBuilder payload, double requestVersion, String contentType){
		if(StringUtils.contains(contentType, "xml", true))
			payload.append(col.value);
		else
			payload.append(payload.length() > 0 ? ",\r\n" : "").append("\"").append(col.columnName).append("\": ").append(col.value);

		return;
	}

	/**
	 * For a procedure call, fills queryContext, paramListSource, schema, catalog, procedureName,
	 * procedures, inputParams and outputParams; schema and catalog fall back to the connection's.
	 * Every failure, including its own not-found errors, leaves as the exception produced by
	 * ExceptionUtil.wrap.
	 */
	protected void loadProcedure(DataStore context) throws RequestException {

		queryContext	= (Settings)context.getObject("query");

		if(queryContext.isProcedureCall()){

			paramListSource	= queryContext.getParamListSource();

			try{
				SortOption procedure = queryContext.getSource();
				if(procedure == null){
					throw ErrorFactory.error("The \"{0}\" Stored Procedure is not found.", queryContext.getStatement().getTableName());
				}
				schema = StringUtils.defaultIfEmpty(procedure.getSchema(), connection.getSchemaName());
				catalog = StringUtils.defaultIfEmpty(procedure.getCatalog(), connection.getCatalogName());
				procedureName = procedure.getName();

				procedures	= connection.getProcedures(catalog, schema, procedureName).toArray(new Routine[0]);
				RoutineParam paramInfo[]	= MetaLookup.getProcedureParams(connection, schema, catalog, procedureName);

				// Exactly one routine must match; zero or several are rejected.
				if(procedures == null || procedures.length != 1){
					throw ErrorFactory.error("Could not find a Procedure matching: {0}", procedureName);
				}

				ArrayList<RoutineParam> inputParamInfo	= new ArrayList<RoutineParam>(); // for creating inputparams
				ArrayList<RoutineParam> outputParamInfo	= new ArrayList<RoutineParam>(); // for creating outputparams

				// Direction: 1 input, 2 input/output, 3 to 5 output
				for(RoutineParam parameter : paramInfo){
					
					// A mode outside 1 to 5 lands in neither set, and mode 2 lands in both.
					if(parameter.getMode() == 1){ // Add input
						inputParamInfo.add(parameter);
					} else if(parameter.getMode() == 2){ // Add both
						inputParamInfo.add(parameter);
						outputParamInfo.add(parameter);
					} else if(parameter.getMode() == 3 ||
						  parameter.getMode() == 4 ||
						  parameter.getMode() == 5){ //add output

						outputParamInfo.add(parameter);
					}
				}

				inputParams = new ParamSet(inputParamInfo.toArray(new RoutineParam[0]));
				outputParams = new ParamSet(outputParamInfo.toArray(new RoutineParam[0]));

			}catch(Exception e){
				throw ExceptionUtil.wrap(e);
			}
		}
	}

	/**
	 * Builds a property from column metadata: names, table, type code, internal type, namespace
	 * and precision. The collection flag is set only when the column states one. Navigation
	 * details are copied when the column is a navigation, or when it names a navigation property
	 * while typedNavigation is on.
	 */
	protected EdmProperty createParam(DataStore context, ColumnInfo col) throws RequestException {

		EdmProperty inputParam	= new EdmProperty();

		inputParam.name	= col.getName();
		inputParam.columnName	= col.getProperty("other:internalcolumnname");
		inputParam.tableName	= col.getTableName();
		inputParam.typeCode		= col.getDataType();
		inputParam.type	= col.getProperty("other:internaldatatype");
		inputParam.schemaNamespace	= col.getProperty("other:schemanamespace");

		if(!StringUtils.isEmpty(col.getProperty("other:iscollection"))){
			inputParam.isCollection	= StringUtils.toBoolean(col.getProperty("other:iscollection"), false);
		}

		inputParam.precision	= col.getPrecision();
		inputParam.isNavigation	= StringUtils.toBoolean(col.getProperty("other:isnavigation"), false);

		if(inputParam.isNavigation || (!StringUtils.isEmpty(col.getProperty("other:navproperty")) && typedNavigation)){
			inputParam.navEntitySet	= col.getProperty("other:navigationentityset");
			inputParam.navIsCollection	= col.getProperty("other:naviscollection");
			inputParam.navProperty	= col.getProperty("other:navproperty");
		}

		return inputParam;
	}

	/**
	 * Always false here; when an override returns true, executeProcedure skips setting the
	 * return-type request options.
	 */
	protected boolean isCustomResult()
		throws RequestException
	{
		return false;
	}
}
