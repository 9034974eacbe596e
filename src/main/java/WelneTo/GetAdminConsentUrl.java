package WelneTo;

/** The GetAdminConsentUrl operation. Declared here; it runs with the job of its group. */
public class GetAdminConsentUrl implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "GetAdminConsentUrl is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
