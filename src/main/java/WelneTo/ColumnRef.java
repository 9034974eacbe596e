package WelneTo;

/** A term of a SQL expression: a column, a literal or a condition. */
public abstract class ColumnRef implements Cloneable {
	/** The literal value of the term, null when it is not a literal. */
	public ValueWrapper getValue() {
		return null;
	}

	/** Whether the term's type is known before it is evaluated: a literal's. */
	public boolean isResolvable() {
		return getValue() != null;
	}

	public void accept(QueryVisitor visitor) throws Exception {
		visitor.visit(this);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
