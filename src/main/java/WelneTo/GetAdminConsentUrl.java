package WelneTo;

/** The GetAdminConsentUrl operation: the URL that an administrator opens to consent to the application. */
public class GetAdminConsentUrl implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		ConnectionManager props = (ConnectionManager) context.getObject("connection");
		// The key of a new BusinessCentralConnector goes to OAuthHelper with the input's
		// CallbackUrl and State.
		context.setProperty("URL", OAuthHelper.getAdminConsentUrl(props, new BusinessCentralConnector().getPrimaryKey(),
				context.get("CallbackUrl"), context.get("State")));
		context.flush();
	}

	@Override
	public String getName() {
		return "";
	}
}
