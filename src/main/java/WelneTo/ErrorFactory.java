package WelneTo;

/** Errors of a request whose messages take {0}, {1}... arguments, and error records for invalid input and general failures. */
public class ErrorFactory {
	public static ODataException error(String message, Object... args) {
		return create(StringUtils.format(message, args));
	}

	/**
	 * The arguments are filled into the message before the validation is created.
	 */
	public static Validation errorBuilder(String message, Object... args) {
		return validation(StringUtils.format(message, args));
	}

	public static ODataException wrap(ErrorInfo info) {
		return toException(info);
	}

	public static ErrorInfo.Builder builder(String message) {
		return new ErrorInfo.Builder().message(message);
	}

	public static Validation validation(String message) {
		return new Validation(message);
	}

	/**
	 * The error gets no category, unlike notSupported, which uses STMT.
	 */
	public static ODataException create(String message) {
		return new ODataException(new ErrorInfo(message));
	}

	public static ODataException toException(ErrorInfo info) {
		return new ODataException(info);
	}

	/** The error of a setting's value that is out of range. */
	public static ODataException invalidValue(String message, int value) {
		return create(format(message, new Object[] { value }));
	}

	public static ODataException notSupported(String message) {
		return toException(new ErrorInfo(ErrorCategory.STMT, message));
	}

	public static ODataException notSupported(String message, String arg) {
		return notSupported(format(message, new Object[] { arg }));
	}

	public static String format(String message, Object[] args) {
		return StringUtils.format(message, args);
	}

	/** A validation error that names the parameters at fault. */
	public static class Validation {
		private String message;

		Validation(String message) {
			this.message = message;
		}

		/**
		 * The name is not used. Only the value is appended: "Bad value" with ("x", "5") gives "Bad
		 * value [5]". Each call adds another bracket.
		 */
		public Validation param(String name, String value) {
			message = message + " [" + value + "]";
			return this;
		}

		public ErrorInfo build() {
			return new ErrorInfo(ErrorCategory.STMT, message);
		}
	}
}
