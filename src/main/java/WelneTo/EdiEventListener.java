package WelneTo;

/** The events of an EDI writer: errors, validation errors at a place, and the bytes written. */
public interface EdiEventListener extends EdiErrorListener {
	void notifyError(int errorCode, String message, int segmentNumber, String segmentName, String elementName, String value,
			int position);

	void emitBytes(byte[] data);
}
