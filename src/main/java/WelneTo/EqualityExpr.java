package WelneTo;

/** A comparison of two terms; IS [NOT] NULL compares with the NULL literal. */
public class EqualityExpr extends BinaryExpr {
	private final Operator operator;

	public EqualityExpr(ColumnRef left, Operator operator, ColumnRef right) {
		super(left, right);
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	/** The name of the column on the left, null when the left is not a column. */
	public String getColumnName() {
		return getLeft() instanceof ColumnName ? ((ColumnName) getLeft()).getName() : null;
	}

	/** Whether the condition may be evaluated again on its own, without running a subquery (TableQueryNode). */
	public boolean isRepeatable() {
		return true;
	}

	public static String operatorName(Operator operator) {
		return operator.getText();
	}
}
