package WelneTo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Collects DER bytes; wrap puts a tag and a definite length before all that was written. */
class EncodeBuffer {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	void write(byte[] b) {
		out.writeBytes(b);
	}

	void wrap(int tag) {
		byte[] content = out.toByteArray();
		out.reset();
		out.write(tag);
		int n = content.length;
		if (n < 128) {
			out.write(n);
		} else {
			int size = (32 - Integer.numberOfLeadingZeros(n) + 7) / 8;
			out.write(0x80 | size);
			for (int i = size - 1; i >= 0; i--)
				out.write(n >>> (8 * i));
		}
		out.writeBytes(content);
	}

	/** An OCTET STRING of exactly the given length: the value cut or padded with zeros. */
	void writeField(byte[] value, int length) {
		EncodeBuffer b = new EncodeBuffer();
		b.write(Arrays.copyOf(value, length));
		b.wrap(4);
		write(b.toByteArray());
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}
}
