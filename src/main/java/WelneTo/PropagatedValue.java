package WelneTo;

import java.util.TreeSet;

/**
 * What the conditions of a query tell of a column's values: the constants it may hold (column = constant). Where either
 * of two conditions holds (merge, OR) it may hold the values of both; where both hold (join, AND), only those they share.
 */
public class PropagatedValue {
	final TreeSet<String> constants = new TreeSet<String>();
	SortOption table;
	int column = -1;

	public PropagatedValue(String... constants) {
		this.constants.addAll(java.util.Arrays.asList(constants));
	}

	/** The values of either; a copy of this one when the other tells nothing. */
	public PropagatedValue merge(PropagatedValue other, PropagationKind kind, EvaluationContext context) {
		PropagatedValue merged = new PropagatedValue(constants.toArray(new String[0]));
		if (other != null) {
			merged.constants.addAll(other.constants);
		}
		return merged;
	}

	/** The values both allow; a copy of this one when the other tells nothing. */
	public PropagatedValue join(PropagatedValue other, PropagationKind kind, EvaluationContext context) {
		PropagatedValue joined = merge(null, kind, context);
		if (other != null) {
			joined.constants.retainAll(other.constants);
		}
		return joined;
	}

	/** The value as the kind of propagation keeps it: a column held to no constant tells nothing (null). */
	public PropagatedValue normalize(PropagationKind kind) {
		return constants.isEmpty() ? null : this;
	}

	/** Ties the value to a table's column, by the column's position. */
	public void attach(SortOption table, int column) {
		this.table = table;
		this.column = column;
	}
}
