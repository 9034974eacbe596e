package WelneTo;

/** The GetOAuthAccessToken operation. Declared here; it runs with the job of its group. */
public class GetOAuthAccessToken implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "GetOAuthAccessToken is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
