package WelneTo;

/** An error of a cipher, a key or a signature. */
public class CryptoException extends Exception {
	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
