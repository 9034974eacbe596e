package WelneTo;

/** The kind of a SQL statement. */
public enum StatementType {
	SELECT, INSERT, UPDATE, DELETE, EXECUTE, ALTER, CREATE
}
