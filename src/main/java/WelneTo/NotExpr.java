/*
 * Holds one ColumnRef, set once at construction, as a FilterExpr.
 */
package WelneTo;

/** A negated condition. */
public class NotExpr extends FilterExpr {
	private final ColumnRef first;

	public NotExpr(ColumnRef first) {
		this.first = first;
	}

	public ColumnRef getFirst() {
		return first;
	}
}
