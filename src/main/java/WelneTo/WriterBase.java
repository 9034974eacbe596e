package WelneTo;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the EDI writer: the standard (config "Standard": EDIFACT, X12, HL7 or XML) with its format and delimiters,
 * the transaction schemas to check against, config properties, and the error reporting the schema checks call.
 */
public abstract class WriterBase implements ErrorReporter, EdiErrorListener {
	protected Object xmlSettings;
	private final Delimiters delimiters = new Delimiters();
	private final Map<String, TransactionSchema> schemas = new HashMap<>();
	private EdiFormat format;
	private int formatType;
	private int dataMode;

	protected WriterBase(Object extension) {
		setStandard(1);
	}

	/** 1 EDIFACT, 2 X12, 5 HL7, 6 XML. */
	protected void setStandard(int type) {
		format = type == 2 ? new X12Format(delimiters) : type == 5 ? new Hl7Format(delimiters)
				: type == 6 ? new XmlFormat(delimiters) : new EdifactFormat(delimiters);
		formatType = type;
	}

	/** Reads ("Name") or sets ("Name=value") a config property. */
	public String config(String setting) {
		return getOrSetProperty(new PropertyAccess(setting));
	}

	protected String getOrSetProperty(PropertyAccess access) throws EncryptionException {
		if (!access.isNamed("Standard"))
			throw new EncryptionException(101, "Unknown config setting: " + access.getName());
		String[] names = { "", "EDIFACT", "X12", "", "", "HL7", "XML" };
		if (access.isGet())
			return names[formatType];
		int type = java.util.Arrays.asList(names).indexOf(access.getString().trim().toUpperCase());
		if (type <= 0)
			throw new EncryptionException(101, "Unknown standard: " + access.getString());
		setStandard(type);
		return "";
	}

	/** Adds a transaction schema: the segments of that type are then checked as they are written. */
	public void addSchema(TransactionSchema schema) {
		schemas.put(schema.getType(), schema);
	}

	protected TransactionSchema findTransactionSchema(String type) {
		return schemas.get(type);
	}

	/** The number of schemas loaded: segments are checked when there is one. */
	protected int getPendingCount() {
		return schemas.size();
	}

	public EdiFormat getFormat() {
		return format;
	}

	public int getFormatType() {
		return formatType;
	}

	public Delimiters getDelimiters() {
		return delimiters;
	}

	protected Object getOptions() {
		return delimiters;
	}

	protected void setDataMode(int mode) {
		dataMode = mode;
	}

	protected int countOccurrences(String text, String sub) {
		int count = 0;
		for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length()))
			count++;
		return count;
	}

	protected char readChar(PropertyAccess access) {
		return readDelimiter(access, false);
	}

	/** The first character of the value; with escapes set, "\r" and "\n" stand for CR and LF. */
	protected char readDelimiter(PropertyAccess access, boolean escapes) {
		String value = access.getString();
		if (escapes)
			value = value.replace("\\r", "\r").replace("\\n", "\n");
		return value.isEmpty() ? '\0' : value.charAt(0);
	}

	public abstract void finishOutput(boolean force);

	@Override
	public abstract void reportError(int errorCode, String message);

	@Override
	public void report(int level, String message) {
		reportError(level, message);
	}

	@Override
	public void warn(int context, String message) {
		reportError(context, message);
	}

	@Override
	public void report(int level, String message, String details) {
		reportError(level, message + ": " + details);
	}
}
