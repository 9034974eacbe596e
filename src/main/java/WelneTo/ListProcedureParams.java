package WelneTo;

/** The ListProcedureParams operation. Declared here; it runs with the job of its group. */
public class ListProcedureParams implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ListProcedureParams is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
