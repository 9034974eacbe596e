package WelneTo;

/** The ExecuteDelete operation. Declared here; it runs with the job of its group. */
public class ExecuteDelete implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ExecuteDelete is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
