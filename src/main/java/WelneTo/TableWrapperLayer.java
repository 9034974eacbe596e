package WelneTo;

import java.util.Map;

/**
 * Routes a table to its script: a system table (sys_schemas...) to its own script, any other table to
 * sys_data with the table's name as input; a procedure to its own script, else to sys_call. The rows of a
 * system table are then evaluated in memory (QueryEvaluator).
 */
public class TableWrapperLayer extends ODataQueryLayer {
	/** The system tables whose scripts stand under other names. */
	private static final Map<String, String> SYSTEM_TABLES = Map.of("sys_procedures", "sys_sps", "sys_procedureparameters", "sys_spparams");

	public TableWrapperLayer(ConnectionContext context, ODataQueryLayer inner) {
		super(context, inner);
	}

	@Override
	public ResultRow execute(RequestContext request) throws ODataException {
		String table = SYSTEM_TABLES.getOrDefault(request.getQuery().getStatement().getTableName().toLowerCase(),
				request.getQuery().getStatement().getTableName());
		ItemData input = (ItemData) request.getProperties().get("input");
		if (request.getQuery().getStatement().isProcedure()) {
			boolean script = ScriptRegistry.forBusinessCentral().hasScript(table + ".rsb");
			request.getProperties().put("resource", script ? table + ".rsb" : "sys_call.rsd");
		} else if (ScriptRegistry.forBusinessCentral().hasScript(table + ".rsd")) {
			request.getProperties().put("resource", table + ".rsd");
			ResultRow rows = super.execute(request);
			QueryEvaluator.apply(rows, request.getQuery().getStatement());
			return rows;
		} else {
			request.getProperties().put("resource", "sys_data.rsd");
			input.put("Table", table);
		}
		return super.execute(request);
	}
}
