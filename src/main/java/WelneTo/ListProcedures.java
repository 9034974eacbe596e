package WelneTo;

/** The ListProcedures operation. Declared here; it runs with the job of its group. */
public class ListProcedures implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ListProcedures is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
