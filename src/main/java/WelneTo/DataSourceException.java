package WelneTo;

/** An error that the service returned; may say how long to wait before a retry. */
public class DataSourceException extends ODataException {
	private int retryDelay;

	public DataSourceException(ErrorInfo info) {
		super(info);
	}

	public DataSourceException(ErrorInfo info, Throwable cause) {
		super(info, cause);
	}

	public int getRetryDelay() {
		return retryDelay;
	}

	void setRetryDelay(int milliseconds) {
		this.retryDelay = milliseconds;
	}
}
