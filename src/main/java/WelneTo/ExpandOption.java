package WelneTo;

/** Options of how a query expands navigation properties. */
public enum ExpandOption {
	/** Expand every navigation property when the query selects all columns. */
	ExpandAsteriskColumn
}
