package WelneTo;

/** Errors of a request whose messages take {0}, {1}... arguments. */
public class ErrorFactory {
	public static ODataException error(String message, Object... args) {
		return ErrorFactory2.create(StringUtils.format(message, args));
	}

	public static ErrorFactory2.Validation errorBuilder(String message, Object... args) {
		return ErrorFactory2.validation(StringUtils.format(message, args));
	}

	public static ODataException wrap(ErrorInfo info) {
		return ErrorFactory2.toException(info);
	}
}
