/*
 * Turns throwables and error records into ODataException values of a chosen ErrorCategory, and
 * tests an exception's category. The wrap overloads feed each other: wrap(Throwable, category)
 * first normalizes through wrap(Throwable), then rebuilds with the category.
 */
package WelneTo;

/** Turns error records into exceptions and tells their kind. */
public class ExceptionUtil {
	public static ODataException wrap(ErrorInfo info) {
		return QueryException.wrap(info);
	}

	/** The error itself when it is the driver's, else the driver's error that it causes. */
	public static ODataException wrap(Throwable e) {
		// Any other throwable becomes a new ODataException whose ErrorInfo is GENERAL with code 0,
		// the throwable being its cause.
		return e instanceof ODataException ? (ODataException) e : withCause(StringUtils.getMessage(e), e);
	}

	public static ODataException withCause(String message, Throwable cause) {
		return new ODataException(new ErrorInfo(message), cause);
	}

	public static ODataException withInfo(ODataException ex, ErrorInfo info) {
		return new ODataException(info, ex);
	}

	public static ODataException notFound(ErrorInfo info) {
		// Keeps the code and message but drops any cause the record held.
		return new ODataException(new ErrorInfo(ErrorCategory.NOT_FOUND, info.getCode(), info.getMessage(), null));
	}

	public static ODataException keyNotFound(ErrorInfo info, ODataException cause) {
		return new ODataException(new ErrorInfo(ErrorCategory.KEY_NOT_FOUND, info.getCode(), info.getMessage(), null), cause);
	}

	public static ODataException oauthError(ErrorInfo info, ODataException cause) {
		// The cause goes into the ErrorInfo, not into the exception's own cause.
		return new AuthException(new ErrorInfo(ErrorCategory.OAUTH, info.getCode(), info.getMessage(), cause));
	}

	public static DataSourceException dataSourceError(ErrorInfo info, ODataException cause) {
		return new DataSourceException(info, cause);
	}

	public static void setRetryDelay(DataSourceException ex, int milliseconds) {
		ex.setRetryDelay(milliseconds);
	}

	public static boolean isOAuth(ODataException ex) {
		// True either by type or by category, so an AuthException counts even when its record says
		// otherwise.
		return ex instanceof AuthException || ex.getErrorInfo().getCategory() == ErrorCategory.OAUTH;
	}

	public static boolean isNotFound(ODataException ex) {
		return ex.getErrorInfo().getCategory() == ErrorCategory.NOT_FOUND;
	}

	public static boolean isDataError(ODataException ex) {
		return ex.getErrorInfo().getCategory() == ErrorCategory.DATA_SOURCE;
	}

	/** The error as wrap(Throwable) gives it, of the category. */
	public static ODataException wrap(Throwable e, ErrorCategory category) {
		ODataException ex = wrap(e);
		// The code comes from the normalized error and the category replaces its own, so an
		// ODataException of code 5 comes back with code 5 under the new category.
		return new ODataException(new ErrorInfo(category, ex.getErrorInfo().getCode(), ex.getMessage(), e), e);
	}
}
