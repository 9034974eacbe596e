package WelneTo;

/**
 * An error of the driver with a numeric code; also the builder of its error record.
 * Messages take {0}, {1}... placeholders.
 */
public class QueryException extends ODataException {
	private final int number;
	private ErrorCategory category = ErrorCategory.GENERAL;

	public QueryException(int number, String message) {
		super(String.valueOf(number), message);
		this.number = number;
	}

	public static QueryException create(int code, String message, Object... args) {
		return new QueryException(code, StringUtils.format(message, args));
	}

	/** The error of a code with a message as it is (no placeholders). */
	public static QueryException forCode(int code, String message) {
		return new QueryException(code, message);
	}

	/** The error's text as it is reported: its code, then its message. */
	public String getText() {
		return "[" + number + "] " + getMessage();
	}

	public static QueryException builder(int code, String message) {
		return create(code, message);
	}

	public QueryException withCategory(ErrorCategory category) {
		this.category = category;
		return this;
	}

	public QueryException setCategory(ErrorCategory category) {
		return withCategory(category);
	}

	public ErrorInfo build() {
		return new ErrorInfo(category, number, getMessage(), null);
	}

	public static ODataException wrap(ErrorInfo info) {
		return new ODataException(info);
	}

	public static ODataException wrap(Throwable cause, ErrorInfo info) {
		return new ODataException(info, cause);
	}
}
