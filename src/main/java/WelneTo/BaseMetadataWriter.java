package WelneTo;

/**
 * Writes the $metadata document of a service: processRequest once per table or action (its attributes odata:*
 * in the context), then writeFooter to end the document.
 */
public abstract class BaseMetadataWriter {
	public double odataVersion = 4.0;
	public String namespace;
	protected StringBuilder metadataBuffer = new StringBuilder();
	protected String baseIndent = "      ";
	protected String childIndent = "        ";
	protected String grandChildIndent = "          ";

	public abstract void processRequest(ServiceRequest request, ResponseContext context) throws RequestException;

	protected abstract void writeFooter(ServiceRequest request) throws RequestException;

	/** Writes the $metadata document of the tables of a schema (sys_tables) from their columns (sys_tablecolumns). */
	public void write(ServiceRequest request, ConnectionManager connection, String schema) throws RequestException {
		// Each table gets a fresh context, so no attribute carries over from the previous table.
		for (UrlBuilder table : connection.getEntities(null, schema, null)) {
			ResponseContext context = new ResponseContext(null);
			context.addAttribute("odata:table", table.getName());
			for (ColumnInfo column : connection.getColumns(null, schema, table.getName())) {
				String nav = column.getProperty("other:navproperty");
				context.addAttribute("odata:cname", column.getName());
				context.addAttribute("odata:iskey", String.valueOf(column.isKey()));
				// A column with no IsNullable property is written as nullable.
				context.addAttribute("odata:isnullable", StringUtils.defaultIfEmpty(column.getProperty("IsNullable"), "true"));
				context.addAttribute("odata:cdatatype", column.getProperty("DataTypeName"));
				context.addAttribute("odata:csize", StringUtils.nullToEmpty(column.getProperty("ColumnSize")));
				// The relationship is written as "navproperty=entityset", or "" when the column
				// has no navigation.
				context.addAttribute("odata:relationships", nav == null ? "" : nav + "=" + column.getProperty("other:navigationentityset"));
			}
			// This runs once per table, after the attributes of all its columns are added.
			processRequest(request, context);
		}
		// The footer is written once, also when the schema has no tables.
		writeFooter(request);
	}

	protected void onServiceError(ServiceRequest request, RequestException e) {
	}

	protected void handleError(ServiceRequest request, RequestException e) {
		// The error is recorded before the hook runs.
		ErrorRegistry.getInstance().getCurrent().add(e);
		onServiceError(request, e);
	}

	/** The element of an action in the entity container. */
	protected String getDescription() {
		// OData 4.0 and later use ActionImport. Earlier versions use FunctionImport.
		return odataVersion >= 4.0 ? "ActionImport" : "FunctionImport";
	}

	protected void writeResponse(ServiceRequest request) throws RequestException {
		try {
			request.getResponseContext().output.write(TextEncoder.toUtf8Bytes(metadataBuffer.toString()));
			// The buffer is cleared only after a successful write, so the next response does not
			// repeat it.
			metadataBuffer.setLength(0);
		} catch (java.io.IOException e) {
			throw new RequestException(StringUtils.getMessage(e), e);
		}
	}
}
