package WelneTo;

/**
 * HL7 v2: FHS, BHS and MSH headers (their first field the encoding characters); MSH-9 is the message type, MSH-10 a
 * running control id. The batch and file trailers (BTS, FTS) are written as segments.
 */
public class Hl7Format extends EdiFormat {
	public Hl7Format(Delimiters d) {
		super(d, new String[] { "FHS", "BHS", "MSH", null, null, null }, new int[] { 8, 8, 7 });
		d.setAll('|', '^', '\r', '\\', '~', '&');
	}

	@Override
	public int getStandardType() {
		return 5;
	}

	@Override
	public void writeTransactionHeader(TransactionSchema schema, String type, Segment header) {
		header.setName("MSH");
		String[] parts = type.split("\\^");
		for (int i = 0; i < parts.length; i++)
			header.setComponentValue(6, i, parts[i]);
	}
}
