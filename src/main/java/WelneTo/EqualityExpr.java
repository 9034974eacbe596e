package WelneTo;

/** A comparison of two terms; IS [NOT] NULL compares with the NULL literal. */
public class EqualityExpr extends FilterExpr {
	private final ColumnRef left;
	private final Operator operator;
	private final ColumnRef right;

	public EqualityExpr(ColumnRef left, Operator operator, ColumnRef right) {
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

	public Operator getOperator() {
		return operator;
	}

	/** The name of the column on the left, null when the left is not a column. */
	public String getColumnName() {
		return left instanceof ColumnName ? ((ColumnName) left).getName() : null;
	}

	public static String operatorName(Operator operator) {
		return operator.getText();
	}
}
