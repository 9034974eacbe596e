package WelneTo;

/** The clause of a statement an expression stands in: the select list, or the criteria of the WHERE. */
public enum ClauseType {
	SELECT, CRITERIA
}
