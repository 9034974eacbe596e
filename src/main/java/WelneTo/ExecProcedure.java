package WelneTo;

/** The ExecProcedure operation. Declared here; it runs with the job of its group. */
public class ExecProcedure implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ExecProcedure is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}
