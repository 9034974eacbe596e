package WelneTo;

/** The ListViews operation. Declared here; it runs with the job of its group. */
public class ListViews implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ListViews is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
