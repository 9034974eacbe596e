package WelneTo;

/** The kind of a SQL literal. */
public enum ValueType {
	STRING, NUMBER, BOOLEAN, NULL
}
