package WelneTo;

/** The error of the encoding and encryption parts (and of the text writers under them), with a numeric code. */
public class EncryptionException extends RuntimeException {
	private final int code;

	public EncryptionException(int code, String message) {
		super(message);
		this.code = code;
	}

	public EncryptionException(Throwable cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** The message of an error, with its type when it has none. */
	static String describe(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}
}
