package WelneTo;

/**
 * The checked exception of the driver. Carries a code and, where one was built, the error's details.
 */
public class ODataException extends RequestException {
	private String code;
	private ErrorInfo info;

	public ODataException(String code, String message) {
		super(message, (Throwable) null);
		this.code = code;
	}

	public ODataException(ErrorInfo info) {
		this(info, info.getCause());
	}

	public ODataException(ErrorInfo info, Throwable cause) {
		super(info.getMessage(), cause);
		this.code = String.valueOf(info.getCode());
		this.info = info;
	}

	public String getCode() {
		return code;
	}

	public ErrorInfo getErrorInfo() {
		return info != null ? info : new ErrorInfo(StringUtils.toInt(code, 0), getMessage());
	}
}
