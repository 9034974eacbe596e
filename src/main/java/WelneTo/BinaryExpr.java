package WelneTo;

/** A condition on two terms: the base of AND/OR and of comparisons. */
public abstract class BinaryExpr extends FilterExpr {
	private final ColumnRef left;
	private final ColumnRef right;

	protected BinaryExpr(ColumnRef left, ColumnRef right) {
		this.left = left;
		this.right = right;
	}

	public ColumnRef getLeft() {
		return left;
	}

	public ColumnRef getRight() {
		return right;
	}

	/** A condition's value, true or false, is shown as text. */
	public SqlType getType() {
		return SqlType.getDefault();
	}
}
