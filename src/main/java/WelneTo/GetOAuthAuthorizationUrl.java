package WelneTo;

/** The GetOAuthAuthorizationUrl operation: the URL that a user opens to sign in and get the code for GetOAuthAccessToken. */
public class GetOAuthAuthorizationUrl implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager props = (ConnectionManager) context.getObject("connection");
		// Reads CallbackURL, State and Prompt from the input and writes the sign-in URL to the
		// output Url.
		context.setProperty("Url", OAuthHelper.getAuthorizationUrl(props, new BusinessCentralConnector().getPrimaryKey(),
				context.get("CallbackURL"), context.get("State"), context.get("Prompt")));
		context.flush();
	}

	@Override
	public String getName() {
		return "";
	}
}
