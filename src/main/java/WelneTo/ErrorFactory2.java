package WelneTo;

/** Error records for invalid input and general failures. */
public class ErrorFactory2 {
	public static ErrorInfo.Builder builder(String message) {
		return new ErrorInfo.Builder().message(message);
	}

	public static Validation validation(String message) {
		return new Validation(message);
	}

	public static ODataException create(String message) {
		return new ODataException(new ErrorInfo(message));
	}

	public static ODataException toException(ErrorInfo info) {
		return new ODataException(info);
	}

	/** A validation error that names the parameters at fault. */
	public static class Validation {
		private String message;

		Validation(String message) {
			this.message = message;
		}

		public Validation param(String name, String value) {
			message = message + " [" + value + "]";
			return this;
		}

		public ErrorInfo build() {
			return new ErrorInfo(ErrorCategory.STMT, message);
		}
	}
}
