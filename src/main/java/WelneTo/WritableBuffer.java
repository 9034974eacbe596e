package WelneTo;

import java.io.OutputStream;

/** A buffer that bytes are written to. */
public interface WritableBuffer {
	void write(byte[] buffer, int offset, int length);

	long getWrittenCount();

	void setFixedSize(long fixedSize);

	OutputStream getOutputStream();
}
