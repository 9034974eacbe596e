package WelneTo;

/** Columns handed to a Transformer, with the context they come from, and the columns it makes of them. */
public class ColumnBatch {
	public final Object context;
	public final ColumnInfo[] columns;
	public ColumnInfo[] result;

	public ColumnBatch(Object context, ColumnInfo[] columns) {
		this.context = context;
		this.columns = columns;
	}
}
