package WelneTo;

/** How dates and times are written in request bodies: the formats of the request, or the default ones of the OData version. */
public class BodyFormat {
	private boolean isDefault;
	private String dateFormat, dateTimeFormat, timeFormat, dateTimeOffsetFormat, timezone;

	/** Marks the format as the default one of its OData version, not one that the request gave. */
	public void setDefault(boolean value) {
		isDefault = value;
	}

	/** The format of Edm.Date values, null until set. */
	public String getDateFormat() {
		return dateFormat;
	}

	public void setFormats(String date, String dateTime, String time, String dateTimeOffset, String timezone) {
		this.dateFormat = date;
		this.dateTimeFormat = dateTime;
		this.timeFormat = time;
		this.dateTimeOffsetFormat = dateTimeOffset;
		this.timezone = timezone;
	}
}
