package WelneTo;

/** The statement executor of the pipeline: runs statements on the outermost query layer. */
public class WrappedQueryExecutor extends QueryExecutor {
	public WrappedQueryExecutor(ConnectionContext context, ODataQueryLayer layer) {
		this.service = layer;
		this.options = context.getConfig();
	}
}
