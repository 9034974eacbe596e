package WelneTo;

/** The RequestRawValue operation. Declared here; it runs with the job of its group. */
public class RequestRawValue implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "RequestRawValue is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
