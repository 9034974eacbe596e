/*
 * Pairs an error record with an ErrorCategory and passes the category's name to ErrorDetails.
 * Built directly, through copies with a new message, or through the Builder.
 */
package WelneTo;

/**
 * An error record with its category: what the error builders build and the exceptions carry.
 */
public class ErrorInfo extends ErrorDetails {
	private ErrorCategory category;

	public ErrorInfo(String message) {
		// The one-argument form chains down to GENERAL, code 0 and no cause.
		this(0, message);
	}

	public ErrorInfo(int code, String message) {
		this(ErrorCategory.GENERAL, code, message, null);
	}

	public ErrorInfo(ErrorCategory category, String message) {
		this(category, 0, message, null);
	}

	public ErrorInfo(ErrorCategory category, int code, String message, Throwable cause) {
		// category must be non-null, since its name() is taken here.
		super(category.name(), message, code, cause);
		this.category = category;
	}

	public ErrorCategory getCategory() {
		return category;
	}

	/** The same error with another message. */
	public ErrorInfo message(String message) {
		// Keeps category, code and cause, so only the text differs.
		return new ErrorInfo(category, getCode(), message, getCause());
	}

	public static ErrorInfo from(ODataException ex) {
		return ex.getErrorInfo();
	}

	public static class Builder {
		private int code;
		/**
		 * An unset builder yields GENERAL, code 0 and a null message.
		 */
		private ErrorCategory category = ErrorCategory.GENERAL;
		private String message;

		public Builder code(int code) {
			this.code = code;
			return this;
		}

		public Builder category(ErrorCategory category) {
			this.category = category;
			return this;
		}

		public Builder message(String message) {
			this.message = message;
			return this;
		}

		public ErrorInfo build() {
			return new ErrorInfo(category, code, message, null);
		}
	}
}
