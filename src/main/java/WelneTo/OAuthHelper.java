package WelneTo;

/** Sets up OAuth for the requests of a connection. */
public class OAuthHelper {
	/** Passes the connection's OAuthAccessToken to the requests. */
	public static void configure(ConnectionProperties props, ConnectionSettings settings, String clientId, String clientSecret) throws ODataException {
		String token = props.get("OAuthAccessToken");
		if (StringUtils.isEmpty(token)) {
			throw QueryException.create(196610, "Getting an OAuth access token is not available yet: set OAuthAccessToken.");
		}
		settings.set("oauthaccesstoken", token);
	}
}
