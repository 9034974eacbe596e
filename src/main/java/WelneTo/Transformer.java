package WelneTo;

/** Changes a set of columns: sets the batch's result to the columns it makes, or leaves it null for no change. */
public interface Transformer {
	void apply(ColumnBatch batch) throws Exception;
}
