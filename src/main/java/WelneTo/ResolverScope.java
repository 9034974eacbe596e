package WelneTo;

/** The type that the value of a time-check column is read as; DEFAULT takes the column's own type. */
public enum ResolverScope {
	DEFAULT, TIMESTAMP, DATETIME
}
