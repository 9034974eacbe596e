package WelneTo;

// Stand-ins for first-commit classes that the staged build does not compile yet (pom.xml excludes their
// files). Each is removed when its own file joins the build.

/** EXECUTEUPDATE; its own file joins with the UPDATE job. */
class ODataLoader implements Navigable {
	@Override
	public void execute(DataStore context) throws ODataException {
		throw new ODataException("rsb:call", "ExecuteUpdate is not available yet.");
	}

	@Override
	public String getName() {
		return "";
	}
}

/** The key-column provider of UPDATE and DELETE; its own file joins with those jobs. */
class ModifyColumnSelector {
}
