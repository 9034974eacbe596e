/*
 * Select-list column wrapping a binary expression: the expression is its target, it never matches
 * a name, it resolves only when the expression exists and resolves, and its type then comes from
 * the expression, else the default type.
 */
package WelneTo;

public final class ReferenceWrapper extends ParamEntry implements SelectableColumn 
{
	private final BinaryExpr expr;

	public ReferenceWrapper(BinaryExpr expr) {
		super (null, null, false);
		this.expr = expr;
	}

	public ReferenceWrapper(String label, BinaryExpr expr) {
		// The label also serves as the name and counts as explicit only when non-null.
		super(label, label, label != null);
		this.expr = expr;
	}

	public ReferenceWrapper(String name, BinaryExpr expr, boolean explicitLabel) {
		super(name, name, explicitLabel);
		this.expr = expr;
	}

	@Override
	public ColumnRef getTarget() { return expr; }
	
	@Override
	public boolean matchesName(String s) { return false; }

	@Override
	public boolean isResolvable() { return expr!= null && expr.isResolvable(); }

	@Override
	public SqlType getType() 
	{
		if (isResolvable()) return expr.getType();
		return SqlType.getDefault();
	}

	@Override
	public Object clone() 
	{
		// Rebuilds from the name, the same expression and the explicit flag, then copies the
		// remaining state with copyFrom.
		ReferenceWrapper copy = new ReferenceWrapper(getName(),expr,isLabelExplicit());
		copy.copyFrom(this);
		return copy;
	}

}
