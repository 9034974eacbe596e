package WelneTo;

import java.util.HashSet;

/** Reads the service document into the list of tables. Declared here; its work comes with ODataClient's table-list path. */
public class TableListLoader extends ResponseHandler {
	public String serviceUrl;

	public TableListLoader(DataStore dataStore) {
	}

	public void setLoadComplete(boolean loadComplete) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setTableFilter(HashSet<String> tables) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setFeed(boolean feed) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void createTables() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	@Override
	public void parse(String body) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	@Override
	public void finish() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}
}
