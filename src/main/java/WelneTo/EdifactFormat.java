package WelneTo;

/** UN/EDIFACT: UNA service string, UNB/UNG/UNH envelopes with UNT/UNE/UNZ. */
public class EdifactFormat extends EdiFormat {
	private String syntaxVersion = "3";

	public EdifactFormat(Delimiters d) {
		super(d, new String[] { "UNB", "UNG", "UNH", "UNT", "UNE", "UNZ" }, new int[] { 4, 4, 0 });
		d.setAll('+', ':', '\'', '?', '\0', '\0');
	}

	@Override
	public int getStandardType() {
		return 1;
	}

	@Override
	public String getInterchangeHeader() {
		char rep = delimiters.getRepetitionChar();
		return "UNA" + delimiters.getComponentDelimiter() + delimiters.getElementDelimiter() + '.' + delimiters.getReleaseChar()
				+ (rep == 0 ? ' ' : rep) + delimiters.getSegmentDelimiter();
	}

	/** UNH: the message reference, then the type (TYPE:version:release) with the controlling agency. */
	@Override
	public void writeTransactionHeader(TransactionSchema schema, String type, Segment header) {
		header.setName("UNH");
		String[] parts = type.split(":");
		for (int i = 0; i < parts.length; i++)
			header.setComponentValue(1, i, parts[i]);
		if (parts.length == 3)
			header.setComponentValue(1, 3, agency);
	}

	/** Repeated elements came with syntax version 4. */
	@Override
	public boolean supportsRepeatElements() {
		return syntaxVersion.compareTo("4") >= 0;
	}

	public String getSyntaxVersion() {
		return syntaxVersion;
	}

	public void setSyntaxVersion(String version) {
		syntaxVersion = version;
	}
}
