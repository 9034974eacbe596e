package WelneTo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Sets up OAuth for the requests of a connection and talks to the sign-in server (OAuthServerUrl, default the
 * Microsoft identity platform, with the tenant AzureTenant): the URLs that a user opens and the token exchange.
 * The client id and secret are the connection's OAuthClientId and OAuthClientSecret, else those passed in.
 */
public class OAuthHelper {
	static final String SCOPE = "https://api.businesscentral.dynamics.com/.default offline_access";

	/** Passes the connection's OAuthAccessToken to the requests, else one got with its OAuthRefreshToken. */
	public static void configure(ConnectionProperties props, ConnectionSettings settings, String clientId, String clientSecret) throws ODataException {
		String token = props.get("OAuthAccessToken");
		if (StringUtils.isEmpty(token) && !StringUtils.isEmpty(props.get("OAuthRefreshToken"))
				&& !StringUtils.equalsIgnoreCase(props.get("InitiateOAuth"), "OFF")) {
			token = getToken(props, clientId, clientSecret, "refresh_token", props.get("OAuthRefreshToken"), null).get("access_token").getAsString();
		}
		if (StringUtils.isEmpty(token)) {
			throw QueryException.create(196610, "No OAuth access token: set OAuthAccessToken or OAuthRefreshToken (get them with GetOAuthAccessToken).");
		}
		settings.set("oauthaccesstoken", token);
	}

	/** The sign-in server's URL of the path under the tenant. */
	static String url(ConnectionProperties props, String path) {
		String root = StringUtils.defaultIfEmpty(props.get("OAuthServerUrl"), "https://login.microsoftonline.com/");
		return root + (root.endsWith("/") ? "" : "/") + StringUtils.defaultIfEmpty(props.get("AzureTenant"), "common") + path;
	}

	/** The URL that a user opens to sign in; the sign-in server then sends the code to the callback URL. */
	public static String getAuthorizationUrl(ConnectionProperties props, String clientId, String callbackUrl, String state, String prompt) {
		return url(props, "/oauth2/v2.0/authorize") + "?response_type=code&client_id=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("OAuthClientId"), clientId))
				+ "&redirect_uri=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(callbackUrl, props.get("CallbackURL")))
				+ "&scope=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("Scope"), SCOPE))
				+ (StringUtils.isEmpty(state) ? "" : "&state=" + StringUtils.urlEncode(state)) + "&prompt=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(prompt, "select_account"));
	}

	/** The URL that an administrator opens to consent to the application for the tenant. */
	public static String getAdminConsentUrl(ConnectionProperties props, String clientId, String callbackUrl, String state) {
		return url(props, "/adminconsent") + "?client_id=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("OAuthClientId"), clientId))
				+ "&redirect_uri=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(callbackUrl, props.get("CallbackURL")))
				+ (StringUtils.isEmpty(state) ? "" : "&state=" + StringUtils.urlEncode(state));
	}

	/** Exchanges a code (grant authorization_code, with its callback URL) or a refresh token (grant refresh_token) at the token endpoint; returns its answer. */
	public static JsonObject getToken(ConnectionProperties props, String clientId, String clientSecret, String grantType, String grant, String callbackUrl) throws ODataException {
		HttpRequest request = new HttpRequest(new ItemAdapter(new ItemData()), null);
		request.setUrl(url(props, "/oauth2/v2.0/token"));
		request.setContentType("application/x-www-form-urlencoded");
		HttpResponse response = new HttpResponse(request);
		response.setPostData("grant_type=" + grantType + "&client_id=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("OAuthClientId"), clientId))
				+ "&client_secret=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("OAuthClientSecret"), clientSecret))
				+ "&scope=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(props.get("Scope"), SCOPE))
				+ (grantType.equals("refresh_token") ? "&refresh_token=" + StringUtils.urlEncode(grant)
						: "&code=" + StringUtils.urlEncode(grant) + "&redirect_uri=" + StringUtils.urlEncode(StringUtils.defaultIfEmpty(callbackUrl, props.get("CallbackURL")))));
		try {
			response.send("POST");
		} catch (ODataException e) {
			String detail = ResponseParser.getErrorMessage(response.getBody(), "JSON", "", "", "error", "error_description", null);
			throw new ODataException(e.getCode(), "The OAuth token request failed: " + StringUtils.defaultIfEmpty(detail, e.getMessage()));
		}
		return JsonParser.parseString(response.getBody()).getAsJsonObject();
	}
}
