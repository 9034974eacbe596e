/*
 * Holds two column references joined by a logical operator; BinaryExpr stores the terms, and
 * getFirst and getSecond return them unchanged.
 */
package WelneTo;

/** Two conditions joined by AND or OR. */
public class AndExpr extends BinaryExpr {
	private final LogicalOperator operator;

	public AndExpr(ColumnRef left, LogicalOperator operator, ColumnRef right) {
		super(left, right);
		this.operator = operator;
	}

	public ColumnRef getFirst() {
		return getLeft();
	}

	public ColumnRef getSecond() {
		return getRight();
	}

	public LogicalOperator getOperator() {
		return operator;
	}
}
