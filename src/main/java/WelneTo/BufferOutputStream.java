/*
 * Adapts a TempStreamBuffer to OutputStream, so code that writes to streams fills the buffer
 * through single or bulk writes.
 */
package WelneTo;

import java.io.OutputStream;

/** Writes to a TempStreamBuffer as a stream. */
class BufferOutputStream extends OutputStream {
	private final TempStreamBuffer buffer;

	BufferOutputStream(TempStreamBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public void write(int b) {
		buffer.writeByte(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
	}
}
