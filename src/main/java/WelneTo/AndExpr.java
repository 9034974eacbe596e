package WelneTo;

/** Two conditions joined by AND or OR. */
public class AndExpr extends FilterExpr {
	private final ColumnRef left;
	private final LogicalOperator operator;
	private final ColumnRef right;

	public AndExpr(ColumnRef left, LogicalOperator operator, ColumnRef right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public ColumnRef getLeft() {
		return left;
	}

	public ColumnRef getRight() {
		return right;
	}

	public ColumnRef getFirst() {
		return left;
	}

	public ColumnRef getSecond() {
		return right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}
}
