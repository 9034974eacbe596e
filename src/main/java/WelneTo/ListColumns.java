package WelneTo;

/** The ListColumns operation. Declared here; it runs with the job of its group. */
public class ListColumns implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ListColumns is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
