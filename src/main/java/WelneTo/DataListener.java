package WelneTo;

/** Receives the bytes a decoder produces. */
public interface DataListener {
	void dataAvailable(byte[] buf, int off, int len);
}
