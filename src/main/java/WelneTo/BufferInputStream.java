/*
 * Adapts a TempStreamBuffer to InputStream, passing single and bulk reads straight to the buffer.
 */
package WelneTo;

import java.io.InputStream;

/** Reads a TempStreamBuffer as a stream. */
class BufferInputStream extends InputStream {
	private final TempStreamBuffer buffer;

	BufferInputStream(TempStreamBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		return buffer.readByte();
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length read returns 0 without touching the buffer.
		return len == 0 ? 0 : buffer.read(b, off, len);
	}
}
