/*
 * Builds EDI output segment by segment under a state counter: 0 means nothing is open, 1 an
 * interchange, 2 a functional group and 3 a transaction. Each start method first closes deeper
 * levels through closeStatesDownTo and then begins its own level, usually leaving a header segment
 * pending. Element, component and repeat calls fill currentSegment while moving elementPosition
 * and the component indexes. writeCurrentSegment serializes the segment through X12Format,
 * XmlFormat or the segment's own writeTo, encodes it, and sends the bytes to the output stream and
 * the event listener. openOutput picks the destination when leaving state 0, and flushAndClose
 * writes pending trailers and releases owned streams.
 */
package WelneTo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class EdiWriter extends WriterBase {
	/**
	 * The segment being filled by the element methods, or null between segments;
	 * writeCurrentSegment always sets it back to null.
	 */
	private Segment currentSegment;
	private String rootName = "";

	/**
	 * Nesting level: 0 none, 1 interchange, 2 group, 3 transaction. The delimiter and suffix
	 * setters only take effect at 0.
	 */
	private int state;
	/**
	 * Line ending written after each segment: 0 writes none, 1 writes CR, 2 writes LF, and any
	 * other value writes CR LF.
	 */
	private int segmentSuffix;
	/**
	 * The level a transaction was opened from (0, 1 or 2). endTransaction returns to it, and
	 * endInterchange uses it to decide whether a group must also be closed.
	 */
	private int parentState;
	private int transactionCount;
	private int groupCount;
	/**
	 * Segments in the open transaction, including header and trailer; the total is passed to the
	 * transaction trailer.
	 */
	private int segmentCount;
	/**
	 * Next sequence number that setCurrentSegment gives a segment; it restarts at 0 whenever
	 * output is opened.
	 */
	private int sequenceNumber;
	/**
	 * Index of the next element in currentSegment. endElement advances it, and startRepeatElement
	 * may step it back.
	 */
	private int elementPosition;
	/**
	 * Last component index written. It is -1 before the first component, so writeComponentString
	 * starts at 0.
	 */
	private int componentIndex;
	private int subComponentIndex;
	/**
	 * 0 refuses an existing file, 2 appends to it, and 1 opens it without append so the file is
	 * replaced.
	 */
	private int fileWriteMode;

	private boolean inElement;
	/**
	 * Set once the interchange header has gone to the current output so it is not repeated;
	 * setFilePath and initializeWriter clear it.
	 */
	private boolean headerWritten;
	private TransactionSchema transactionSchema;
	private Segment interchangeSegment, groupSegment, transactionSegment;
	private OutputStream outputStream = null;
	/**
	 * True when this writer opened outputStream or was told to close it after the interchange;
	 * flushAndClose closes the stream only in that case.
	 */
	private boolean ownsOutputStream = false;
	private EdiEventListener eventListener = null;
	private String filePath = "";
	private XmlWriter xmlWriter = null;
	/**
	 * Names of open loops, newest last; a new list is made for each transaction.
	 */
	private Vector loopStack;

	private boolean includeUna;
	private boolean transactionOnly;
	private boolean includeEmptyElements;
	private boolean expandQualifierValues;
	private String encoding;
	private String unh2ControllingAgency;

	private boolean crossFieldValidationEnabled;
	private boolean fieldDatatypeValidationEnabled;
	/**
	 * Collects the bytes of every owned in-memory stream that flushAndClose releases, until
	 * initializeWriter clears it.
	 */
	private ArrayUtil byteBuffer = new ArrayUtil();
	private boolean closeStreamAfterInterchange = false;
	private boolean memoryOutputDisabled = false;

	/**
	 * settings is used only when it is an EdiEventListener. The listener is stored before
	 * initializeWriter runs, so the XmlWriter created there receives it.
	 */
	public EdiWriter(Object settings, Object extension) {
		super(extension);

		if (settings != null && settings instanceof EdiEventListener) {
			eventListener = (EdiEventListener) settings;
		}

		initializeWriter();

		encoding = "ascii";
		includeUna = true;
		transactionOnly = false;
		includeEmptyElements = true;
		expandQualifierValues = false;

		unh2ControllingAgency = "UN";

		crossFieldValidationEnabled = false;
		fieldDatatypeValidationEnabled = false;
		closeStreamAfterInterchange = false;
		memoryOutputDisabled = false;
	}

	@Override
	public void finishOutput(boolean force) {
		try {
			if (force) {
				// Only a forced finish flushes. That first ends any open transaction, group and
				// interchange, writing their trailers. Errors are reported to the listener and
				// then rethrown.
				flushAndClose();
			}
		} catch (EncryptionException e) {
			reportError(e.getErrorCode(), e.getMessage());
			throw e;
		}
	}

	public boolean isCrossFieldValidationEnabled() {
		return crossFieldValidationEnabled;
	}

	public void setCrossFieldValidationEnabled(boolean enabled) {
		crossFieldValidationEnabled = enabled;
	}

	public boolean isFieldDatatypeValidationEnabled() {
		return fieldDatatypeValidationEnabled;
	}

	public void setFieldDatatypeValidationEnabled(boolean enabled) {
		fieldDatatypeValidationEnabled = enabled;
	}

	public int getFileWriteMode() {
		return fileWriteMode;
	}

	public void setFileWriteMode(int fileWriteMode) {
		this.fileWriteMode = fileWriteMode;
		// Values outside 0 to 2 fall back to 0; for example 5 becomes 0.
		if (this.fileWriteMode < 0 || this.fileWriteMode > 2) {
			this.fileWriteMode = 0;
		}
	}

	public boolean isTransactionOnly() {
		return transactionOnly;
	}

	public void setTransactionOnly(boolean transactionOnly) {
		this.transactionOnly = transactionOnly;
	}

	public boolean isIncludeEmptyElements() {
		return includeEmptyElements;
	}

	public void setIncludeEmptyElements(boolean includeEmptyElements) {
		this.includeEmptyElements = includeEmptyElements;
	}

	public boolean isExpandQualifierValues() {
		return expandQualifierValues;
	}

	public void setExpandQualifierValues(boolean expandQualifierValues) {
		this.expandQualifierValues = expandQualifierValues;
	}

	public String getUNH2ControllingAgency() {
		return this.unh2ControllingAgency;
	}

	public void setUNH2ControllingAgency(String unh2ControllingAgency) {
		this.unh2ControllingAgency = unh2ControllingAgency;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		// A new destination gets its own interchange header.
		headerWritten = false;
	}

	public int getSegmentSuffix() {
		return segmentSuffix;
	}

	public void setSegmentSuffix(int segmentSuffix) {
		// The call is silently ignored unless state is 0, so the suffix cannot change partway
		// through an open interchange.
		if (state == 0) {
			this.segmentSuffix = segmentSuffix;
		}
	}

	public boolean isIncludeUNA() {
		return includeUna;
	}

	public void setIncludeUNA(boolean includeUna) {
		this.includeUna = includeUna;
	}

	public void setHeaderWritten(boolean headerWritten) {
		this.headerWritten = headerWritten;
	}

	/**
	 * The policy is passed on only when the format is an X12Format (type 2) or an XmlFormat (type
	 * 6); other formats are left unchanged.
	 */
	public void applyEmptyElementPolicy(boolean enabled) {
		if (getFormatType() == 2
				&& this.getFormat() != null) {
			((X12Format) this.getFormat()).setEmptyElementPolicy(enabled);
		}

		if (getFormatType() == 6
				&& this.getFormat() != null) {
			((XmlFormat) this.getFormat()).setEmptyElementPolicy(enabled);
		}
	}

	public boolean isCloseStreamAfterInterchange() {
		return closeStreamAfterInterchange;
	}

	public void setCloseStreamAfterInterchange(boolean closeStreamAfterInterchange) {
		this.closeStreamAfterInterchange = closeStreamAfterInterchange;
	}

	public void setMemoryOutputDisabled(boolean memoryOutputDisabled) {
		this.memoryOutputDisabled = memoryOutputDisabled;
	}

	/** The bytes written to memory (no file path set) by the interchanges finished so far. */
	public byte[] getOutputData() {
		return byteBuffer.toArray();
	}

	/**
	 * Closes any held stream, clears buffered output and settings such as the file path and
	 * suffix, and returns to state 0.
	 */
	public void resetWriter() throws EncryptionException {
		initializeWriter();
	}

	public void startInterchange(String interchangeType)
			throws EncryptionException {
		EdiFormat format = getFormat();
		EncryptionException caught = null;

		// Any open transaction, group or earlier interchange is ended first, which writes its
		// trailers and flushes output.
		closeStatesDownTo(0);
		if (getFormatType() == 6) {
			rootName = ((XmlFormat) format).rootName;
		}

		try {
			int delimiter = getDelimiters().getSegmentDelimiter();

			// Outside format type 2, a missing segment delimiter needs a suffix to end each
			// segment, from either the writer's segmentSuffix or the format; without one the call
			// fails with error 1010.
			if (getFormatType() != 2 && delimiter == 0
					&& segmentSuffix == 0
					&& format.getSuffixLength() <= 0) {
				throw new EncryptionException(
						1010,
						"Suffix is required when segment delimiter is empty.");
			}

			// This must run before anything is written. openOutput acts only at state 0 and sets
			// up the outputStream that writeRaw needs.
			openOutput();

			format.startInterchange(interchangeType);

			if (includeUna && !headerWritten) {
				// The interchange header is written once per output
				headerWritten = true;
				// writeRaw also appends the segment suffix after the header text.
				writeRaw(format.getInterchangeHeader());
			}

			// The state changes only after the header has succeeded, so a failure above leaves
			// state at 0.
			state = 1;

			// The interchange header segment stays pending until the next start call or
			// endInterchange writes it.
			if (format.hasInterchangeStart()) {
				interchangeSegment = new Segment();
				format.startInterchangeSegment(interchangeSegment);
				setCurrentSegment(interchangeSegment);
			}

			groupCount = 0;
		} catch (EncryptionException ex) {
			// Only EncryptionException is reported to the listener, and it is then rethrown
			// unchanged; other exceptions pass through unreported.
			caught = ex;
		} finally {
			if (caught != null) {
				reportError(caught.getErrorCode(), caught.getMessage());
			}
		}

		if (caught != null) {
			throw caught;
		}
	}

	public void startGroup() throws EncryptionException {
		EncryptionException caught = null;
		EdiFormat format = getFormat();

		// Closes any open transaction or group but keeps an open interchange.
		closeStatesDownTo(1);
		try {
			// If no interchange is open, this opens output and the group starts directly from
			// state 0.
			openOutput();
			// The pending segment is written unless it is an empty interchange segment under
			// format type 5. In that case it is dropped when groupSegment replaces it.
			if (currentSegment != null
					&& (state != 1
							|| getFormatType() != 5 || currentSegment
							.getFieldCount() > 0)) {
				writeCurrentSegment();
			}

			state = 2;
			groupSegment = new Segment();
			format.startGroupSegment(groupSegment);
			setCurrentSegment(groupSegment);

			// The transaction count restarts for each group, and groupCount feeds the interchange
			// trailer.
			transactionCount = 0;
			groupCount++;
		} catch (EncryptionException ex) {
			caught = ex;
		} finally {
			if (caught != null) {
				reportError(caught.getErrorCode(), caught.getMessage());
			}
		}

		if (caught != null) {
			throw caught;
		}
	}

	public void startTransaction(String transactionType)
			throws EncryptionException {
		EncryptionException caught = null;
		EdiFormat format = getFormat();

		// Closes an open transaction but keeps an open group or interchange.
		closeStatesDownTo(2);
		try {
			openOutput();
			if (currentSegment != null
					&& (state != 1
							|| getFormatType() != 5 || currentSegment
							.getFieldCount() > 0)) {
				writeCurrentSegment();
			}

			transactionSchema = findTransactionSchema(transactionType);
			// A missing schema is reported with code 1005 but not thrown. Segments are then
			// created without schema lookup and named by their tag.
			if (transactionSchema == null) {
				reportError(1005,
						"Could not find schema for transaction set "
								+ transactionType);
			}

			// Records whether this transaction sits in a group (2), directly in an interchange (1)
			// or in nothing (0).
			parentState = state;
			state = 3;

			if (format.hasTransactionHeader()) {
				transactionSegment = new Segment();

				// The controlling agency must be set on the format before writeTransactionHeader
				// builds the header.
				if (format.getStandardType() == 1) {
					((EdifactFormat) format)
							.setControllingAgency(getUNH2ControllingAgency());
				} else if (format.getStandardType() == 2) {
					((X12Format) format)
							.setControllingAgency(getUNH2ControllingAgency());
				}
				format.writeTransactionHeader(transactionSchema,
						transactionType, transactionSegment);
				setCurrentSegment(transactionSegment);
				// The header counts toward the trailer's segment total.
				segmentCount = 1;
			} else {
				segmentCount = 0;
			}

			transactionCount++;
			// Each transaction starts with no open loops.
			loopStack = new Vector();
		} catch (EncryptionException ex) {
			caught = ex;
		} finally {
			if (caught != null) {
				reportError(caught.getErrorCode(), caught.getMessage());
			}
		}

		if (caught != null) {
			throw caught;
		}
	}

	public void writeSegment(String tag, String name, String qualifier,
			boolean segmentsOnly) throws EncryptionException {
		// TA1 may only be written directly inside an interchange. Any other tag needs an open
		// transaction unless segmentsOnly is set.
		if (tag.equals("TA1")) {
			if (state != 1) {
				throw EdiErrorFactory
						.stateError("Cannot create a new TA1 segment before creating a interchange first.");
			}
		} else if (state != 3 && !segmentsOnly) {
			throw EdiErrorFactory
					.stateError("Cannot create a new segment before creating a transaction first.");
		}

		// The previous segment is written before this one starts.
		if (currentSegment != null) {
			writeCurrentSegment();
		}

		if (transactionSchema != null) {
			// Lookup tries the transaction schema first and then the format's own segment schemas;
			// a tag found in neither is an error.
			SegmentSchema schema = transactionSchema.findSegment(tag);

			if (schema == null) {
				schema = getFormat().findSegmentSchema(tag);
			}

			if (schema == null) {
				throw EdiErrorFactory.unknownSegment(tag);
			}

			Segment segment = new Segment();
			segment.setSchema(schema);
			if (!EdiErrorFactory.isEmpty(name)) {
				segment.setName(name);
			}
			if (!EdiErrorFactory.isEmpty(qualifier)) {
				segment.setQualifier(qualifier);
			}
			setCurrentSegment(segment);
		} else {
			Segment segment = new Segment();
			// Without a schema, the name falls back to the tag. For example, tag "NTE" with an
			// empty name gives a segment named "NTE".
			segment.setName(EdiErrorFactory.isEmpty(name) ? tag : name);

			if (!EdiErrorFactory.isEmpty(qualifier)) {
				segment.setQualifier(qualifier);
			}
			setCurrentSegment(segment);
		}
		// Every segment started here is counted for the transaction trailer, TA1 included.
		segmentCount++;
	}

	public void endSegment() throws EncryptionException {
		// With no pending segment, this only resets the element position.
		writeCurrentSegment();
	}

	public void endTransaction() throws EncryptionException {
		writeCurrentSegment();
		EdiFormat format = getFormat();

		// Incrementing first makes the trailer count itself. A header plus three segments gives 4,
		// so the trailer carries 5.
		if (state == 3 && format.hasTransactionTrailer()) {
			segmentCount++;
			currentSegment = new Segment();
			format.writeTransactionTrailer(transactionSchema,
					transactionSegment, currentSegment, segmentCount);
			writeCurrentSegment();
		}

		// Cleared so that later segments created outside a transaction skip schema lookup.
		transactionSchema = null;
		transactionSegment = null;

		// In transaction-only mode each transaction is a complete output and is flushed and closed
		// at once.
		if (isTransactionOnly()) {
			state = 0;
			flushAndClose();
		} else {
			// Otherwise control returns to the group or interchange the transaction was opened
			// from.
			state = parentState;
		}
	}

	public void endGroup() throws EncryptionException {
		writeCurrentSegment();

		// An open transaction is ended first. If it was opened outside a group, state then drops
		// below 2 and the check below throws.
		if (state == 3) {
			endTransaction();
		}

		if (state != 2) {
			throw EdiErrorFactory.stateError("There is no open functional group");
		}

		EdiFormat format = getFormat();

		// No group trailer is written for standard type 5.
		if (format.getStandardType() != 5) {
			currentSegment = new Segment();
			format.writeGroupTrailer(groupSegment, currentSegment,
					transactionCount);
			writeCurrentSegment();
		}

		state = 1;
		groupSegment = null;
	}

	public void endInterchange() throws EncryptionException {
		writeCurrentSegment();

		if (state == 2) {
			endGroup();
		} else if (state == 3) {
			if (parentState == 2) {
				endGroup();
			} else {
				endTransaction();
			}
		}

		EdiFormat format = getFormat();

		// The trailer counts groups when any were started and transactions otherwise; for example,
		// two transactions without groups give 2.
		if (state == 1 && format.hasInterchangeTrailer()) {
			currentSegment = new Segment();
			format.writeInterchangeTrailer(interchangeSegment, currentSegment,
					groupCount == 0 ? transactionCount : groupCount);
			writeCurrentSegment();
		}

		state = 0;
		interchangeSegment = null;
		// State is already 0, so this only flushes and releases the stream.
		flushAndClose();
	}

	/**
	 * With advance set, the target is the element just closed by endElement, one before
	 * elementPosition, and a missing field at that index is added first. writeField uses this to
	 * overwrite the element it has just written with the caller's value.
	 */
	public void setElementValue(String value, boolean advance) {
		int pos = elementPosition;
		Field element = null;

		if (advance) {
			pos--;
		}

		if (pos < currentSegment.getFieldCount()) {
			element = currentSegment.getField(pos);
		}

		if (element == null) {
			currentSegment.addField(pos);
			element = currentSegment.getField(pos);
		}

		element.setValue(value);
	}

	@SuppressWarnings("unchecked")
	public void startLoop(String loopName) throws EncryptionException {
		// Loops exist only inside a transaction. The pending segment is written so that the loop
		// starts after it.
		if (state != 3) {
			throw EdiErrorFactory
					.stateError("Cannot start a loop before creating a transaction first.");
		}

		if (currentSegment != null) {
			writeCurrentSegment();
		}

		loopStack.add(loopName);

		// When countOccurrences(loopName, "*") is nonzero, the loop gets a wrapping Loop tag: raw
		// text for format 2, or an xmlWriter element for format 6.
		if (getFormatType() == 2
				&& countOccurrences(loopName, "*") != 0) {
			writeRaw("<" + loopName + " type=\"Loop\">");
		}

		if (getFormatType() == 6
				&& countOccurrences(loopName, "*") != 0) {
			((XmlFormat) getFormat()).setXmlWriter(xmlWriter);
			xmlWriter.beginTag();
			xmlWriter.writeTag(rootName, "Loop", 2);
			xmlWriter.setName(loopName);
			xmlWriter.finishTag();
		}
	}

	public void endLoop() throws EncryptionException {
		// Loops close in the reverse order of opening, and an empty stack is a state error.
		if (loopStack.size() == 0) {
			throw EdiErrorFactory.stateError("No loop need to end.");
		}

		if (currentSegment != null) {
			writeCurrentSegment();
		}

		String loopName = (String) loopStack.lastElement();
		loopStack.removeElementAt(loopStack.size() - 1);

		// This uses the same test as startLoop, so every wrapper tag opened there is closed here.
		if (getFormatType() == 2
				&& countOccurrences(loopName, "*") != 0) {
			writeRaw("</" + loopName + ">");
		}

		if (getFormatType() == 6
				&& countOccurrences(loopName, "*") != 0) {
			xmlWriter.closeTag();
			xmlWriter.endElement();
		}
	}

	/**
	 * startElement closes any open element, the value goes to elementPosition, and endElement
	 * moves to the next position; writing at 0 leaves the position at 1.
	 */
	public void writeElement(String value) {
		requireSegment();
		startElement();
		currentSegment.setFieldValue(elementPosition, value);
		endElement();
	}

	public void startElement() {
		requireSegment();

		if (inElement) {
			endElement();
		}

		// When the segment has a schema, the position must exist in it; segments without a schema
		// accept any position.
		if (currentSegment.getPosition(elementPosition) == null
				&& currentSegment.getSchema() != null) {
			throw new EncryptionException(
					1010,
					new StringBuilder()
							.append("Transaction schema does not include a data element at position ")
							.append(elementPosition).toString());
		}

		// Set to -1 so the first component and sub-component written go to index 0.
		componentIndex = -1;
		subComponentIndex = -1;
		inElement = true;
	}

	public void endElement() {
		requireSegment();

		// The position advances only while an element is open, so repeated calls move it at most
		// one step.
		if (inElement) {
			elementPosition++;
			inElement = false;
		}
	}

	public void startRepeatElement() {
		requireSegment();

		EdiFormat format = getFormat();

		if (!format.supportsRepeatElements()) {
			throw new EncryptionException(
					1010,
					"The current EDI standard/version does not support repeatable elements.");
		}

		// A zero repetition character means none is configured.
		if (getDelimiters().getRepetitionChar() == '\0') {
			throw new EncryptionException(
					1010,
					"A RepeatDelimiter must be set before starting a new document if repeated elements are used.");
		}

		// After writeElement has already advanced, this steps back so the repeat belongs to the
		// element just written. For example, writing at 2 leaves 3, and the repeat goes back to 2.
		if (!inElement) {
			elementPosition--;
		}
		currentSegment.getField(elementPosition).startRepeat();
		// Each repeat starts again at component 0.
		componentIndex = -1;
		subComponentIndex = -1;
	}

	public void writeComponentString(String str) {
		requireSegment();

		if (!inElement) {
			throw new EncryptionException(
					1010,
					"StartElement must be called before calling WriteComponentString.");
		}

		// The index is increased before use, so the first call writes component 0 and the next
		// writes 1.
		componentIndex++;

		currentSegment.setComponentValue(elementPosition, componentIndex, str);
		// Sub-component numbering restarts for each new component.
		subComponentIndex = -1;
	}

	public void writeSubComponentString(String str) {
		requireSegment();

		if (!inElement) {
			throw new EncryptionException(
					1010,
					"StartElement must be called before calling WriteComponentString.");
		}

		// Sub-components go under the most recent component, numbered from 0.
		subComponentIndex++;

		currentSegment.setSubComponentValue(elementPosition, componentIndex,
				subComponentIndex, str);
	}

	public void writeFunctionalGroupTag(boolean hasTag) {
		if (getFormatType() == 2) {
			// A pending segment is written before the tag only if it has fields; an empty one
			// stays current.
			if (currentSegment != null && currentSegment.getFieldCount() > 0) {
				writeCurrentSegment();
			}
			// true writes the opening FunctionalGroup tag and false the closing one, followed by
			// the segment suffix.
			writeRaw("<" + (hasTag ? "FunctionalGroup" : "/FunctionalGroup") + ">");
		}
	}

	@Override
	protected String getOrSetProperty(PropertyAccess access)
			throws EncryptionException {
		// Each known name returns its value as text on a get and stores the new value on a set;
		// unknown names go to the base class. Delimiter changes are applied only at state 0.
		if (access.isNamed("ElementDelimiter")) {
			if (access.isGet()) {
				return getElementDelimiter() + "";
			}
			setElementDelimiter(readChar(access));
		} else if (access.isNamed("SegmentDelimiter")) {
			if (access.isGet()) {
				return getSegmentDelimiter() + "";
			}
			// The segment delimiter is parsed by readDelimiter with true as its second argument,
			// while the other delimiters use readChar.
			setSegmentDelimiter(readDelimiter(access, true));
		} else if (access.isNamed("ComponentDelimiter")) {
			if (access.isGet()) {
				return getComponentDelimiter() + "";
			}
			setComponentDelimiter(readChar(access));
		} else if (access.isNamed("ReleaseChar")) {
			if (access.isGet()) {
				return getReleaseChar() + "";
			}
			setReleaseChar(readChar(access));
		} else if (access.isNamed("RepetitionChar")) {
			if (access.isGet()) {
				return getRepetitionChar() + "";
			}
			setRepetitionChar(readChar(access));
		} else if (access.isNamed("IncludeUNA")) {
			if (access.isGet()) {
				return isIncludeUNA() + "";
			}
			setIncludeUNA(access.getBoolean());
		} else if (access.isNamed("EdifactSyntaxVersion")) {
			if (access.isGet()) {
				// Formats other than EDIFACT report "1", and setting the version has no effect for
				// them.
				return getEdifactSyntaxVersion();
			}
			setEdifactSyntaxVersion(access.getString());
		} else if (access.isNamed("SegmentSuffix")) {
			if (access.isGet()) {
				return getSegmentSuffix() + "";
			}
			setSegmentSuffix(access.getInt());
		} else if (access.isNamed("encoding")) {
			if (access.isGet()) {
				return getEncoding();
			}
			setEncoding(access.getString());
		} else if (access.isNamed("CloseStreamAfterInterchange")) {
			if (access.isGet()) {
				return this.isCloseStreamAfterInterchange() + "";
			}
			setCloseStreamAfterInterchange(access.getBoolean());
		} else if (access.isNamed("CrossFieldValidationEnabled")) {
			if (access.isGet()) {
				return this.isCrossFieldValidationEnabled() + "";
			}
			setCrossFieldValidationEnabled(access.getBoolean());
		} else if (access.isNamed("FieldDatatypeValidationEnabled")) {
			if (access.isGet()) {
				return this.isFieldDatatypeValidationEnabled() + "";
			}
			setFieldDatatypeValidationEnabled(access.getBoolean());
		} else if (access.isNamed("TransactionOnly")) {
			if (access.isGet()) {
				return this.isTransactionOnly() + "";
			}
			setTransactionOnly(access.getBoolean());
		} else if (access.isNamed("IncludeEmptyElements")) {
			if (access.isGet()) {
				return this.isIncludeEmptyElements() + "";
			}
			setIncludeEmptyElements(access.getBoolean());
		} else if (access.isNamed("ExpandQualifierValues")) {
			if (access.isGet()) {
				return this.isExpandQualifierValues() + "";
			}
			setExpandQualifierValues(access.getBoolean());
		} else if (access.isNamed("UNH2ControllingAgency")) {
			if (access.isGet()) {
				return this.getUNH2ControllingAgency();
			}
			setUNH2ControllingAgency(access.getString());
		} else {
			return super.getOrSetProperty(access);
		}

		// A set returns an empty string.
		return "";
	}

	/**
	 * Fills the element that matches the field's schema from the field's components and repeats,
	 * then overwrites that element's value with value.
	 */
	public void writeField(Field field, String value) {
		SegmentSchema schema = currentSegment.getSchema();
		ElementSchema fieldSchema = field.getElementSchema();

		// The search is skipped unless both the field and the segment have schemas. Running past
		// the segment's element count throws unknownSegment with the field name.
		if (fieldSchema != null && schema != null) {
			// Advance to the position whose element matches the field
			for (ElementSchema position = currentSegment.getPosition(elementPosition); !position
					.matches(fieldSchema); position = currentSegment.getPosition(elementPosition)) {
				elementPosition++;
				if (elementPosition >= schema.getElementCount()) {
					throw EdiErrorFactory.unknownSegment(field.getName());
				}
			}
		}

		if (field.isComposite()) {
			// A composite field with repeats is one element, and its later repeats are added with
			// startRepeatElement while that element stays open.
			int repeatCount = field.getRepeatCount();
			if (repeatCount > 0) {
				startElement();
				for (int repeat = 0; repeat < repeatCount; repeat++) {
					field.selectRepeat(repeat);
					if (repeat > 0) {
						startRepeatElement();
					}
					ComponentList components = field.getComponents();
					if (components != null && components.getCount() > 0) {
						for (int comp = 0; comp < components.getCount(); comp++) {
							Component component = components.getComponent(comp);
							// A component with sub-components writes an empty component and then
							// its sub-components. When it has no children, its own value becomes
							// the only sub-component.
							boolean hasSubComponents = component.hasSubComponents();
							writeComponentString(hasSubComponents ? "" : component.getValue());
							if (hasSubComponents) {
								if (component.getChildCount() <= 0) {
									writeSubComponentString(component.getValue());
								} else {
									for (int sub = 0; sub < component.getCount(); sub++) {
										writeSubComponentString(component.getComponent(sub).getValue());
									}
								}
							}
						}
					} else {
						// Without components, the field's value is written as a single component.
						writeComponentString(field.getValue());
					}
				}
				endElement();
			} else {
				startElement();
				ComponentList components = field.getComponents();
				if (components != null && components.getCount() > 0) {
					for (int comp = 0; comp < components.getCount(); comp++) {
						Component component = components.getComponent(comp);
						boolean hasSubComponents = component.hasSubComponents();
						writeComponentString(hasSubComponents ? "" : component.getValue());
						if (hasSubComponents) {
							if (component.getChildCount() <= 0) {
								writeSubComponentString(component.getValue());
							} else {
								for (int sub = 0; sub < component.getCount(); sub++) {
									writeSubComponentString(component.getComponent(sub).getValue());
								}
							}
						}
					}
				} else {
					writeComponentString(field.getValue());
				}
				endElement();
			}
		} else {
			// Simple fields write one element per repeat. Each writeElement advances the position,
			// and startRepeatElement steps back onto it.
			int repeatCount = field.getRepeatCount();
			if (repeatCount > 0) {
				for (int repeat = 0; repeat < repeatCount; repeat++) {
					field.selectRepeat(repeat);
					if (repeat > 0) {
						startRepeatElement();
					}
					writeElement(field.getValue());
				}
			} else {
				writeElement(field.getValue());
			}
		}
		// advance=true targets the element just closed.
		setElementValue(value, true);
	}

	/**
	 * Restores the defaults for suffix, write mode, header flag and path, empties byteBuffer,
	 * closes any held stream while ignoring close errors, and creates a new XmlWriter.
	 */
	private void initializeWriter() {
		segmentSuffix = 0;
		fileWriteMode = 0;
		headerWritten = false;
		parentState = 0;
		transactionSchema = null;
		loopStack = null;
		filePath = "";
		byteBuffer.clear();

		setDataMode(0);
		clearStateFields();
		// The stream is closed whether or not this writer opened it.
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException ignore) {
			}
			this.outputStream = null;
		}

		this.xmlWriter = new XmlWriter(this.eventListener, this.xmlSettings);
	}

	/**
	 * Resets per-output counters and segment state; configuration is kept.
	 */
	private void clearStateFields() {
		state = 0;
		sequenceNumber = 0;
		segmentCount = 0;
		groupCount = 0;
		transactionCount = 0;
		currentSegment = null;
		groupSegment = null;
		interchangeSegment = null;
		transactionSegment = null;
		elementPosition = 0;
		componentIndex = 0;
		subComponentIndex = 0;
		inElement = false;
	}

	protected char getComponentDelimiter() {
		return getDelimiters().getComponentDelimiter();
	}

	protected void setComponentDelimiter(char value) {
		if (state == 0) {
			getDelimiters().setComponentDelimiter(value);
		}
	}

	protected char getElementDelimiter() {
		return getDelimiters().getElementDelimiter();
	}

	protected void setElementDelimiter(char value) {
		if (state == 0) {
			getDelimiters().setElementDelimiter(value);
		}
	}

	protected char getSegmentDelimiter() {
		return getDelimiters().getSegmentDelimiter();
	}

	protected void setSegmentDelimiter(char value) {
		if (state == 0) {
			getDelimiters().setSegmentDelimiter(value);
		}
	}

	protected char getRepetitionChar() {
		return getDelimiters().getRepetitionChar();
	}

	protected void setRepetitionChar(char value) {
		if (state == 0) {
			getDelimiters().setRepetitionChar(value);
		}
	}

	protected char getReleaseChar() {
		return getDelimiters().getReleaseChar();
	}

	protected void setReleaseChar(char value) {
		if (state == 0) {
			getDelimiters().setReleaseChar(value);
		}
	}

	private String getEdifactSyntaxVersion() {
		if (getFormatType() == 1) {
			return ((EdifactFormat) getFormat()).getSyntaxVersion();
		}
		return "1";
	}

	private void setEdifactSyntaxVersion(String value) {
		if (getFormatType() == 1) {
			((EdifactFormat) getFormat()).setSyntaxVersion(value);
		}
	}

	private void openOutput() throws EncryptionException {
		// This acts only when nothing is open, so calls from later start methods inside an open
		// interchange do nothing.
		if (state != 0) {
			return;
		}

		// Mode 0 refuses to touch an existing file and fails with error 306.
		if (filePath.length() > 0 && getFileWriteMode() == 0 
			&& EdiErrorFactory.fileExists(filePath)) {
			throw new EncryptionException(
					306, "File \""
							+ filePath
							+ "\" exists and FileWriteMode is not set to overwrite or append.");
		}

		// Counters, sequence numbers and any pending segment restart for the new output.
		clearStateFields();
		ownsOutputStream = false;
		if (outputStream == null) {
			if (filePath.length() > 0) {
				try {
					// Mode 2 appends, and mode 1 replaces the file.
					outputStream = new FileOutputStream(filePath,
							getFileWriteMode() == 2);
				} catch (FileNotFoundException ex) {
					throw new EncryptionException(
							306,
							"An I/O exception has occurred: "
									+ EncryptionException.describe(ex));
				}
			} else if (!memoryOutputDisabled) {
				// Without a file path, output goes to memory unless that is disabled. In that case
				// outputStream stays null and the bytes reach only the event listener.
				outputStream = new ByteArrayOutputStream();
			}
			ownsOutputStream = true;
		} else {
			// A stream already present is reused and is closed only when
			// closeStreamAfterInterchange is set.
			ownsOutputStream = closeStreamAfterInterchange;
		}
	}

	private void flushAndClose() throws EncryptionException {
		// Open levels are closed first so their trailers are in the stream before it is flushed.
		closeStatesDownTo(0);
		try {
			if (outputStream != null) {
				outputStream.flush();

				if (ownsOutputStream) {
					// Memory output is copied into byteBuffer before the stream is discarded,
					// which lets getOutputData return it.
					if (outputStream instanceof ByteArrayOutputStream) {
						byteBuffer.append(((ByteArrayOutputStream) outputStream)
								.toByteArray());
					}
					outputStream.close();
					outputStream = null;
				}
			}
		} catch (IOException ex) {
			// Any flush, copy or close failure becomes error 306.
			throw new EncryptionException(
					306,
					"Error writing data.");
		}
	}

	private void closeStatesDownTo(int minimumState)
			throws EncryptionException {
		// Each closeCurrentLevel lowers the state. From 3 inside a group, endTransaction gives 2,
		// endGroup gives 1 and endInterchange gives 0.
		while (state > minimumState) {
			closeCurrentLevel();
		}
	}

	private void requireSegment() throws EncryptionException {
		if (currentSegment == null) {
			throw new EncryptionException(
					1010,
					"A new segment must be started before writing elements or components to it.");
		}
	}

	/**
	 * Writes the pending segment and then ends the innermost open level.
	 */
	private void closeCurrentLevel() throws EncryptionException {
		writeCurrentSegment();

		switch (this.state) {
		case 1:
			endInterchange();
			break;
		case 2:
			endGroup();
			break;
		case 3:
			endTransaction();
			break;
		default:
			break;
		}
	}

	private void writeCurrentSegment() throws EncryptionException {
		StringBuilder line = new StringBuilder();
		String lineEnding = "";
		Object writer = null;
		Object ierrCollection = null;
		int delimiterMode = 0;

		try {
			if (currentSegment != null) {
				// Interchange, group and transaction header segments are registered with the
				// format before they are written.
				attachSegment();

				// Validation runs only when getPendingCount is nonzero. Cross-field checks also
				// need crossFieldValidationEnabled.
				if (getPendingCount() != 0) {
					currentSegment
							.setDatatypeValidation(isFieldDatatypeValidationEnabled());
					currentSegment.validate(this, true);
					if (isCrossFieldValidationEnabled()) {
						currentSegment.validateCrossFields(this);
					}
				}

				if (getFormatType() == 2) {
					// Same suffix mapping as writeLineEnding, handed to the X12 writer.
					if (segmentSuffix == 1) {
						lineEnding = "\r";
					} else if (segmentSuffix == 2) {
						lineEnding = "\n";
					} else if (segmentSuffix != 0) {
						lineEnding = "\r\n";
					}

					X12Format x12Format = (X12Format) getFormat();
					x12Format.setOptions(this.getOptions());
					x12Format.writeSegment(currentSegment,
							lineEnding, isIncludeEmptyElements(),
							isExpandQualifierValues(), line);
				} else if (getFormatType() == 6) {
					((XmlFormat) getFormat()).writeSegment(currentSegment,
							isIncludeEmptyElements(),
							isExpandQualifierValues(), line, xmlWriter);
				} else {
					// HL7 header segments are written with their own delimiter handling
					if (getFormatType() == 5
							&& ((state == 1 && EdiErrorFactory
									.matchesTag(currentSegment.getTag(), "FHS")) 
							|| (state == 2 && EdiErrorFactory
									.matchesTag(currentSegment.getTag(), "BHS")) 
							|| (state == 3 && EdiErrorFactory
									.matchesTag(currentSegment.getTag(), "MSH")))) {
						// delimiterMode 1 changes writeTo's delimiter handling for the header
						// segment that matches the current level.
						delimiterMode = 1;
					}
					currentSegment.writeTo(getDelimiters(), delimiterMode,
							isIncludeEmptyElements(), line);
				}

				// The text is encoded with the configured encoding. The bytes go to the stream if
				// there is one and always to the listener.
				byte[] bytes = ByteUtil.encode(line.toString(), getEncoding());

				if (this.outputStream != null) {
					outputStream.write(bytes);
				}
				emitBytes(bytes);

				currentSegment = null;
				// XML output gets no segment suffix.
				if (getFormatType() != 6) {
					writeLineEnding();
				}
			}
		} catch (IOException ex) {
			throw EdiErrorFactory.wrap(ex);
		} finally {
			// This runs even when writing fails, so the next segment always starts at element 0
			// with no leftover segment.
			currentSegment = null;
			elementPosition = 0;
			componentIndex = -1;
			subComponentIndex = -1;

		}
	}

	private void attachSegment() throws EncryptionException {
		// Identity comparison, so only the header segment objects created by the start methods are
		// registered.
		if (currentSegment == interchangeSegment || currentSegment == groupSegment
				|| currentSegment == transactionSegment) {
			getFormat().registerSegment(currentSegment);
		}
	}

	private void setCurrentSegment(Segment segment) {
		currentSegment = segment;
		subComponentIndex = -1;
		componentIndex = -1;
		elementPosition = 0;
		inElement = false;
		// Sequence numbers keep increasing across the whole output.
		segment.setSequence(sequenceNumber++);
	}

	/**
	 * Raw text such as loop tags or the interchange header skips segment formatting but still gets
	 * the segment suffix.
	 */
	private void writeRaw(String str) {
		byte[] raw = ByteUtil.encode(str, getEncoding());

		writeBytes(raw, 0, raw.length);
	}

	private void writeBytes(byte[] buffer, int offset, int length)
			throws EncryptionException {
		try {
			// A null or empty buffer writes nothing, not even a line ending.
			if (buffer != null && length > 0) {
				if (outputStream != null) {
					outputStream.write(buffer, offset, length);
				}
				emitBytes(buffer);
				writeLineEnding();
			}
		} catch (IOException ex) {
			throw EdiErrorFactory.wrap(ex);
		}
	}

	/**
	 * A suffix of 0 writes nothing; any value other than 1 or 2, such as 3, writes CR LF.
	 */
	private void writeLineEnding() throws IOException {
		byte[] suffix;
		if (segmentSuffix == 1) {
			suffix = ByteUtil.encode("\r", getEncoding());
		} else if (segmentSuffix == 2) {
			suffix = ByteUtil.encode("\n", getEncoding());
		} else if (segmentSuffix == 0) {
			return;
		} else {
			suffix = ByteUtil.encode("\r\n", getEncoding());
		}
		if (outputStream != null) {
			outputStream.write(suffix);
		}
		emitBytes(suffix);
	}

	@Override
	public void reportError(int errorCode, String message) {
		// Errors are dropped when no listener is set.
		if (eventListener != null) {
			eventListener.reportError(errorCode, message);
		}
	}

	/**
	 * Passes on the code, message, segment offset and id, element code and name, and position. The
	 * element id, repetition index and component position are not passed on.
	 */
	@Override
	public void reportErrorWithPosition(int errorCode, String message,
			int segmentOffset, String segmentId, String elementId,
			String elementCode, String elementName, int elementPosition,
			int repetitionIndex, int componentPosition) {

		notifyError(errorCode, message, segmentOffset, segmentId, elementCode,
				elementName, elementPosition);
	}

	public void notifyError(int errorCode, String messageText,
			int segmentNumber, String segmentName, String elementName,
			String value, int positionNumber) {
		if (eventListener != null) {
			eventListener.notifyError(errorCode, messageText, segmentNumber,
					segmentName, elementName, value, positionNumber);
		}
	}

	/**
	 * Every encoded segment, raw string and line ending reaches the listener here, even when no
	 * stream is open.
	 */
	public void emitBytes(byte[] segmentData) {
		if (eventListener != null) {
			eventListener.emitBytes(segmentData);
		}
	}

}
