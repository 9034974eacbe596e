package WelneTo;

/** How the value of a column is given. */
public class ValueKind {
	/**
	 * Literal is the only kind.
	 */
	public enum Kind {
		/** The column's own value, as the service returns it. */
		Literal
	}
}
