package WelneTo;

/** An authentication error. */
public class AuthException extends ODataException {
	public AuthException(ErrorInfo info) {
		super(info);
	}
}
