package WelneTo;

/** A checked error of the cipher and archive output parts. */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
