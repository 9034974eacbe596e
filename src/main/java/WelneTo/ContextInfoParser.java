package WelneTo;

/** Reads a SharePoint contextinfo response. Declared here; no Business Central job uses it. */
public class ContextInfoParser {
	public void parse(String data) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public boolean hasNode(String path) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void selectNode(String path) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public String getValue(int index) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}
}
