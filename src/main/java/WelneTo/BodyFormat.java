package WelneTo;

/** How values are written in request bodies. Declared here; its work comes with the insert/update jobs. */
public class BodyFormat {
	public void setDefault(boolean value) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public String getDateFormat() throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}

	public void setFormats(String date, String dateTime, String time, String dateTimeOffset, String timezone) throws ODataException {
		throw new ODataException("rsb:call", "not available yet");
	}
}
