package WelneTo;

/** Passes the schema (company) that qualifies a table to the operations as their SchemaName input. */
public class SchemaWrapperLayer extends ODataQueryLayer {
	public SchemaWrapperLayer(ConnectionContext context, ODataQueryLayer inner) {
		super(context, inner);
	}

	@Override
	public ResultRow execute(RequestContext request) throws ODataException {
		String schema = request.getQuery().getStatement().getTable().getSchema();
		if (!StringUtils.isEmpty(schema)) {
			((ItemData) request.getProperties().get("input")).put("SchemaName", schema);
		}
		return super.execute(request);
	}
}
