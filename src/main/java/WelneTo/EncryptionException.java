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

	public EncryptionException(String message) {
		this(0, message);
	}

	public EncryptionException(Exception cause) {
		super(describe(cause), cause);
		code = cause instanceof EncryptionException ? ((EncryptionException) cause).code : 0;
	}

	public int getCode() {
		return code;
	}

	public int getErrorCode() {
		return code;
	}

	/** The message of an exception, or its type name when it has none. */
	public static String describe(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
	}
}
