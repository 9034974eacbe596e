package WelneTo;

/** The ListTables operation. Declared here; it runs with the job of its group. */
public class ListTables implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ListTables is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
