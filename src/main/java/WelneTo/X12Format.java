/*
 * Sets up the X12 delimiters and envelope tags for the EdiFormat base, and pads the ISA segment to
 * its fixed widths before writing it. writeSegment reads its delimiters from the object handed to
 * setOptions, not from the one given to the constructor, so setOptions must be called before any
 * segment is written.
 */
package WelneTo;

/** ANSI ASC X12: the fixed-width ISA, GS and ST envelopes with SE/GE/IEA. */
public class X12Format extends EdiFormat {
	private static final int[] ISA_WIDTHS = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1 };
	private Delimiters options;
	private boolean trimEmpty;

	public X12Format(Delimiters d) {
		super(d, new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" }, new int[] { 12, 5, 1 });
		d.setAll('*', ':', '~', '\0', '\0', '\0');
	}

	@Override
	public int getStandardType() {
		return 2;
	}

	@Override
	public void writeTransactionHeader(TransactionSchema schema, String type, Segment header) {
		header.setName("ST");
		header.setFieldValue(0, type);
	}

	@Override
	protected String formatControlNumber(int level, int number) {
		// Level 0 numbers are zero-padded to nine digits, so 7 gives 000000007; level 2 numbers
		// are padded to four digits (0007); any other level is written unpadded.
		return level == 0 ? String.format("%09d", number) : level == 2 ? String.format("%04d", number) : "" + number;
	}

	@Override
	public boolean supportsRepeatElements() {
		return delimiters.getRepetitionChar() != 0;
	}

	public void setEmptyElementPolicy(boolean trim) {
		trimEmpty = trim;
	}

	public void setOptions(Object options) {
		this.options = (Delimiters) options;
	}

	/** Writes a segment; ISA gets its repetition (ISA11) and component (ISA16) characters and its fixed widths. */
	public void writeSegment(Segment segment, String lineEnding, boolean includeEmpty, boolean expandQualifiers, StringBuilder out) {
		if (segment.getTag().equals("ISA")) {
			char rep = options.getRepetitionChar();
			if (segment.getFieldValue(10).isEmpty())
				segment.setFieldValue(10, rep == 0 ? "U" : "" + rep);
			if (segment.getFieldValue(15).isEmpty())
				segment.setFieldValue(15, "" + options.getComponentDelimiter());
			// Each of the 16 ISA fields is left-justified and space-padded to its width, so ABC in
			// a width-10 field becomes ABC plus seven spaces. A longer value is kept whole,
			// because %-Ns only pads.
			for (int i = 0; i < ISA_WIDTHS.length; i++)
				segment.setFieldValue(i, String.format("%-" + ISA_WIDTHS[i] + "s", segment.getFieldValue(i)));
		}
		// Empty elements are written only when includeEmpty is set and setEmptyElementPolicy has
		// not turned trimming on.
		segment.writeTo(options, 0, includeEmpty && !trimEmpty, out);
	}
}
