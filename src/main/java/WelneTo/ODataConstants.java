package WelneTo;

/** Where OData error responses hold the error's code and message (JSON paths, XML element names). */
public class ODataConstants {
	public static final String[] ERROR_CODE_PATHS = { "error/code", "odata.error/code" };
	public static final String[] ERROR_MESSAGE_PATHS = { "error/message", "error/message/value", "odata.error/message/value" };
}
