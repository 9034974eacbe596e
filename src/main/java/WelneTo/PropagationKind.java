package WelneTo;

/** How values are carried through a query: constants of conditions carried to the columns (ValueMap). */
public enum PropagationKind {
	/**
	 * Constants from conditions carried to the columns they compare.
	 */
	ValuePropagation
}
