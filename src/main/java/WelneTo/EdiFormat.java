package WelneTo;

/**
 * The envelope rules of an EDI standard: the header and trailer tags of the interchange, group and transaction, where
 * their control numbers stand, and the trailers' counts.
 */
public abstract class EdiFormat {
	protected final Delimiters delimiters;
	protected String agency = "UN";
	protected String interchangeType = "";
	/** Headers of interchange, group, transaction; trailers of transaction, group, interchange (null: none). */
	private final String[] tags;
	/** The element index of the control number in each header. */
	private final int[] controlIndex;
	private final int[] controlNumbers = new int[3];

	protected EdiFormat(Delimiters delimiters, String[] tags, int[] controlIndex) {
		this.delimiters = delimiters;
		this.tags = tags;
		this.controlIndex = controlIndex;
	}

	/** 1 EDIFACT, 2 X12, 5 HL7. */
	public abstract int getStandardType();

	public abstract void writeTransactionHeader(TransactionSchema schema, String type, Segment header);

	public int getSuffixLength() {
		return 0;
	}

	public void startInterchange(String type) {
		interchangeType = type == null ? "" : type;
	}

	public String getInterchangeHeader() {
		return "";
	}

	public boolean hasInterchangeStart() {
		return true;
	}

	public void startInterchangeSegment(Segment segment) {
		segment.setName(tags[0]);
	}

	public void startGroupSegment(Segment segment) {
		segment.setName(tags[1]);
	}

	public boolean hasTransactionHeader() {
		return true;
	}

	public boolean hasTransactionTrailer() {
		return tags[3] != null;
	}

	public void writeTransactionTrailer(TransactionSchema schema, Segment header, Segment trailer, int segmentCount) {
		writeTrailer(3, header, trailer, segmentCount, 2);
	}

	public void writeGroupTrailer(Segment group, Segment trailer, int transactionCount) {
		writeTrailer(4, group, trailer, transactionCount, 1);
	}

	public boolean hasInterchangeTrailer() {
		return tags[5] != null;
	}

	public void writeInterchangeTrailer(Segment interchange, Segment trailer, int count) {
		writeTrailer(5, interchange, trailer, count, 0);
	}

	private void writeTrailer(int tag, Segment header, Segment trailer, int count, int level) {
		trailer.setName(tags[tag]);
		trailer.setFieldValue(0, "" + count);
		trailer.setFieldValue(1, header == null ? "" : header.getFieldValue(controlIndex[level]));
	}

	/** Envelope segment schemas: no dictionaries ship, so none. */
	public SegmentSchema findSegmentSchema(String tag) {
		return null;
	}

	public boolean supportsRepeatElements() {
		return true;
	}

	/** Fills an envelope header's empty control number with the next one of its level. */
	public void registerSegment(Segment segment) {
		for (int level = 0; level < 3; level++)
			if (tags[level].equals(segment.getTag()) && segment.getFieldValue(controlIndex[level]).isEmpty())
				segment.setFieldValue(controlIndex[level], formatControlNumber(level, ++controlNumbers[level]));
	}

	protected String formatControlNumber(int level, int number) {
		return "" + number;
	}

	public void setControllingAgency(String agency) {
		this.agency = agency;
	}
}
