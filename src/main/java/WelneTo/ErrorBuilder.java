package WelneTo;

/** Builds an error record from a code, a message and its arguments. */
public class ErrorBuilder {
	public static QueryException create(int code, String message, Object... args) {
		return QueryException.create(code, message, args);
	}
}
