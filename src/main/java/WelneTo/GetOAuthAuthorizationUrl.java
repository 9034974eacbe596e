package WelneTo;

/** The GetOAuthAuthorizationUrl operation. Declared here; it runs with the job of its group. */
public class GetOAuthAuthorizationUrl implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "GetOAuthAuthorizationUrl is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
