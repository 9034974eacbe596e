package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bottom layer of the query pipeline: runs the script of a table (ScriptRegistry) for the request's
 * method. Layers above it wrap it and adjust the request first.
 *
 * The script runner here is a plain stand-in for the engine's: for a script and a method it runs the
 * operations that the script calls, in order, once the inputs that it requires are given: rsb:set sets an input value, rsb:push op="x" runs x and
 * pushes its rows, rsb:call op="x" runs x and pushes its rows when an rsb:push stands inside the call.
 * Of the engine's own operations it runs coreListIndexes (the key columns of a table, as its primary index)
 * and coreClearMetadataCache (drops the metadata that the connection keeps, so it is read again). An operation
 * gets the query as the object "query", and the next pages of its result go to the object "pageprovider".
 */
public class ODataQueryLayer {
	private static final Pattern STEP = Pattern.compile(
			"<rsb:set attr=\"([^\"]*)\" value=\"([^\"]*)\"\\s*/>|<rsb:push op=\"([^\"]*)\"\\s*/>|<rsb:call op=\"([^\"]*)\"[^>]*?(?:/>|>(.*?)</rsb:call>)",
			Pattern.DOTALL);
	/** An input that the script requires: <input name="x" ... required="true" />. */
	private static final Pattern REQUIRED = Pattern.compile("<input name=\"?([^\"\\s/>]+)\"?[^>]*\\srequired=\"?true");
	protected final ConnectionContext context;
	protected final ODataQueryLayer inner;

	public ODataQueryLayer(ConnectionContext context, ODataQueryLayer inner) {
		this.context = context;
		this.inner = inner;
	}

	public ResultRow execute(RequestContext request) throws ODataException {
		if (inner != null) {
			return inner.execute(request);
		}
		Hashtable<String, Object> properties = request.getProperties();
		String resource = (String) properties.get("resource");
		String method = (String) properties.get("method");
		String script = ScriptRegistry.forBusinessCentral().getScript(resource);
		if (script == null) {
			throw QueryException.create(393218, "No script exists for [{0}].", resource);
		}
		if (script.contains("<rsb:script method=")) {
			Matcher part = Pattern.compile("<rsb:script method=\"" + Pattern.quote(method) + "\">(.*?)</rsb:script>", Pattern.DOTALL).matcher(script);
			if (!part.find()) {
				throw QueryException.create(393218, "The method {0} is not supported by [{1}].", method, resource);
			}
			script = part.group(1);
		}
		ItemData input = (ItemData) properties.get("input");
		Matcher required = REQUIRED.matcher(script);
		while (required.find()) {
			if (input.getAll(required.group(1)).stream().allMatch(StringUtils::isEmpty)) {
				throw QueryException.create(393218, "The input [{0}] of [{1}] is required.", required.group(1), resource);
			}
		}
		Hashtable<String, Object> objects = new Hashtable<String, Object>(context.getObjects());
		if (request.getQuery() != null) {
			objects.put("query", request.getQuery());
		}
		PageProvider pages = new PageProvider();
		objects.put("pageprovider", pages);
		OperationChannel channel = new OperationChannel(objects, input, null, null);
		channel.operationNames.push(resource);
		ResultRow result = new ResultRow();
		Matcher step = STEP.matcher(script);
		while (step.find()) {
			if (step.group(1) != null) {
				input.put(step.group(1).replaceFirst("^_input\\.", ""), step.group(2));
				continue;
			}
			String op = step.group(3) != null ? step.group(3) : step.group(4);
			boolean push = step.group(3) != null || (step.group(5) != null && step.group(5).contains("<rsb:push"));
			List<ItemData> items = op.equals("coreListIndexes") || op.equals("coreClearMetadataCache") ? runCore(op, input)
					: channel.query(new OperationCall(channel, resource, op), input, null, null);
			// an operation that gives next pages runs again for each, with the page's token as rows@next
			for (String page = pages.nextPage(); page != null; page = pages.nextPage()) {
				input.put("rows@next", page);
				items.addAll(channel.query(new OperationCall(channel, resource, op), input, null, null));
			}
			input.remove("rows@next");
			for (ItemData item : items) {
				if (push) {
					result.add(item);
				}
			}
		}
		return result;
	}

	private List<ItemData> runCore(String op, ItemData input) throws ODataException {
		List<ItemData> rows = new ArrayList<ItemData>();
		if (op.equals("coreClearMetadataCache")) {
			context.getConnection().clearMetadataCache();
			return rows;
		}
		String table = input.getAll("TableName").isEmpty() ? null : input.getAll("TableName").get(0);
		for (ItemAdapter column : context.getConnection().getColumns(table).getRows()) {
			if (StringUtils.toBoolean(column.getValue("IsKey"), false)) {
				ItemData row = new ItemData();
				row.put("IndexName", "PrimaryKey");
				row.put("ColumnName", column.getValue("ColumnName"));
				row.put("CatalogName", column.getValue("BaseCatalogName"));
				row.put("SchemaName", column.getValue("BaseSchemaName"));
				row.put("TableName", column.getValue("TableName"));
				row.put("IsUnique", "true");
				row.put("IsPrimary", "true");
				row.put("Type", column.getValue("DataTypeName"));
				row.put("SortOrder", "A");
				rows.add(row);
			}
		}
		return rows;
	}
}
