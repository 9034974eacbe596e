package WelneTo;

/** The checked exception of a request to the service; ODataException is the one the driver throws. */
public class RequestException extends Exception {
	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error of a formatter function, named by its source. */
	public RequestException(String source, String message) {
		super(source + ": " + message);
	}
}
