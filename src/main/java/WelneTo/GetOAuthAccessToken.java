/*
 * Exchanges a grant for OAuth tokens: with GrantType REFRESH it sends the stored refresh token,
 * otherwise the Verifier code with the callback URL. Both go to OAuthHelper.getToken with the
 * connection and the connector's key and secret. The access token, refresh token and expiry from
 * the reply are then set as outputs and flushed. Without REFRESH, an empty Verifier fails before
 * any request.
 */
package WelneTo;

import com.google.gson.JsonObject;

/**
 * The GetOAuthAccessToken operation: exchanges the code (Verifier) at the sign-in server, or with GrantType=REFRESH
 * (RefreshOAuthAccessToken) the OAuthRefreshToken, for an access token and a refresh token.
 */
public class GetOAuthAccessToken implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager props = (ConnectionManager) context.getObject("connection");
		BusinessCentralConnector connector = new BusinessCentralConnector();
		JsonObject json;
		if (StringUtils.equalsIgnoreCase(context.get("GrantType"), "REFRESH")) {
			json = OAuthHelper.getToken(props, connector.getPrimaryKey(), connector.getClientSecret(), "refresh_token", context.get("OAuthRefreshToken"), null);
		} else if (StringUtils.isEmpty(context.get("Verifier"))) {
			// The sentence about AuthMode=APP is left out when AuthMode is WEB.
			throw new ODataException("rsb:call", (StringUtils.equalsIgnoreCase(context.get("AuthMode"), "WEB") ? "" : "AuthMode=APP cannot open a browser to sign in here. ")
					+ "Open the Url of GetOAuthAuthorizationUrl, sign in, and pass the code sent to the callback URL as Verifier.");
		} else {
			json = OAuthHelper.getToken(props, connector.getPrimaryKey(), connector.getClientSecret(), "authorization_code", context.get("Verifier"), context.get("CallbackUrl"));
		}
		// Pairs of output name and reply field; a field missing from the reply gives its output
		// the empty string.
		String[] outputs = { "OAuthAccessToken", "access_token", "OAuthRefreshToken", "refresh_token", "ExpiresIn", "expires_in" };
		for (int i = 0; i < outputs.length; i += 2) {
			context.setProperty(outputs[i], json.has(outputs[i + 1]) ? json.get(outputs[i + 1]).getAsString() : "");
		}
		context.flush();
	}

	@Override
	public String getName() {
		return "";
	}
}
