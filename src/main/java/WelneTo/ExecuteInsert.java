package WelneTo;

/** The ExecuteInsert operation. Declared here; it runs with the job of its group. */
public class ExecuteInsert implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ExecuteInsert is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
