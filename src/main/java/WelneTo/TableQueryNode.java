/*
 * Equality expression with a column on the left and the table, wrapped in a new LimitWrapper, on
 * the right, plus a uniqueness flag.
 */
package WelneTo;

public final class TableQueryNode extends EqualityExpr {
	private final boolean unique;

	private final LimitOption table;

	public TableQueryNode(ColumnRef column, LimitOption table, boolean unique, Operator op) {
		super(column, op, new LimitWrapper(table));
		this.table = table;
		this.unique = unique;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public void accept(QueryVisitor ev) throws Exception {
		ev.visit(this);
	}

	/**
	 * @return the table
	 */
	public LimitOption getTable() {
		return table;
	}

	/**
	 * @return the unique
	 */
	public boolean isUnique() {
		return unique;
	}

	@Override
	public Object clone() {
		return new TableQueryNode((ColumnRef) this.getLeft().clone(), (LimitOption) this.getTable().clone(), this.isUnique(), this.getOperator());
	}
}
