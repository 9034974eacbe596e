package WelneTo;

import java.io.InputStream;

/** A buffer that bytes are read back from. */
public interface ReadableBuffer {
	int read(byte[] buffer, int offset, int length);

	long getLength();

	InputStream getInputStream();
}
