package WelneTo;

/** Builds the Authorization header of a request signed in with OAuth. */
public class AuthHelper {
	/** Uses the OAuth access token as the token of the request unless one is set. */
	public static void prepare(ConnectionSettings settings) throws ODataException {
		if (StringUtils.isEmpty(settings.getValue("token"))) {
			settings.setValue("token", settings.getValue("oauthaccesstoken"));
		}
	}

	public static String getAuthorizationHeader(OAuthRequest request, String method, String url) throws ODataException {
		return "Bearer " + request.getToken();
	}
}
