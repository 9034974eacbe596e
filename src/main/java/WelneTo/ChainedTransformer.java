/*
 * Runs two transformers in turn, feeding each one the previous result columns, and stores the last
 * non-null result on the caller's batch, or null if neither set one.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.List;

class ChainedTransformer implements Transformer {
	private List<Transformer> transformers;

	public ChainedTransformer(Transformer aSecond, Transformer aFirst) {
		transformers = new ArrayList<>();
		// aFirst is added before aSecond, so it runs first despite the argument order.
		transformers.add(aFirst);
		transformers.add(aSecond);
	}

	@Override
	public void apply(ColumnBatch batch) throws Exception {
		if (this.transformers == null) {
			return;
		}

		ColumnInfo[] result = null;
		ColumnBatch current = new ColumnBatch(batch.context, batch.columns);

		for (Transformer trans : transformers) {
			trans.apply(current);

			if (current.result != null) {
				result = current.result;
				current = new ColumnBatch(batch.context, result);
			} else {
				current = new ColumnBatch(batch.context, current.columns);
			}
		}

		batch.result = result;
	}
}
