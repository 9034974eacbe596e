package WelneTo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/** Reads a bzip2 file one stream ("volume") at a time: reset starts the next concatenated stream. */
public class BZip2InputStream {
	private final InputStream raw;
	private final long length;
	private InputStream in;
	private BZip2CompressorInputStream volume;
	private long doneBytes;
	private boolean closed;

	public BZip2InputStream(InputStream source) throws IOException {
		this(source, -1);
	}

	public BZip2InputStream(InputStream source, long length) throws IOException {
		raw = source;
		in = new BufferedInputStream(source);
		this.length = length;
	}

	public void setBufferSize(int size) {
		// This only takes effect before the first volume. After that the decoder already holds the
		// old stream.
		if (size > 0 && volume == null)
			in = new BufferedInputStream(in, size);
	}

	/** Checks that the source starts with a bzip2 header. */
	public void initialize() {
		try {
			// The mark lets the three header bytes be read again by the decoder.
			// BufferedInputStream supports mark.
			in.mark(3);
			byte[] magic = in.readNBytes(3);
			in.reset();
			if (magic.length < 3 || magic[0] != 'B' || magic[1] != 'Z' || magic[2] != 'h')
				throw new EncryptionException(111, "Not a bzip2 archive.");
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	/** Whether more volumes can be read. */
	public boolean isOpen() {
		if (closed)
			return false;
		try {
			// This peeks one byte and puts it back, so an open source is one with bytes left to
			// decode.
			in.mark(1);
			int b = in.read();
			in.reset();
			return b != -1;
		} catch (IOException e) {
			return false;
		}
	}

	public long getTotalLength() {
		return length;
	}

	/** Compressed bytes read so far. */
	public long getBytesRead() {
		return doneBytes + (volume == null ? 0 : volume.getCompressedCount());
	}

	/** Starts decoding the next volume (all the rest of them when concatenated is set). */
	public void reset(boolean concatenated) {
		try {
			// The finished volume's compressed count is folded in before its decoder is replaced,
			// so getBytesRead keeps growing across volumes.
			doneBytes = getBytesRead();
			// The decoder reads the buffered stream that initialize and isOpen peeked. When
			// concatenated is set, it decodes every remaining stream as one.
			volume = new BZip2CompressorInputStream(in, concatenated);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	public int read(byte[] buf, int off, int len) {
		try {
			// This gives -1 until reset has started a volume.
			return volume == null ? -1 : volume.read(buf, off, len);
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	public int read() {
		try {
			return volume == null ? -1 : volume.read();
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}

	public void close() {
		closed = true;
		try {
			// The raw source is closed, which is the stream under the buffer.
			raw.close();
		} catch (IOException e) {
			throw new EncryptionException(e);
		}
	}
}
