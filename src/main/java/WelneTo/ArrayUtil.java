package WelneTo;

import java.nio.charset.Charset;
import java.util.Arrays;

/** A growing byte buffer, which may hold a text in an encoding. */
public class ArrayUtil extends java.io.ByteArrayOutputStream {
	private Charset encoding = Charset.defaultCharset();
	private boolean enabled = true;

	/** The encoding of setText and asString (a Java name such as UTF8). */
	public void setEncoding(String name) {
		encoding = Charset.forName(name);
	}

	/** Holds the text's bytes in place of what the buffer held. */
	public void setText(String text) {
		reset();
		// The reset comes first, so the text replaces the contents instead of adding to them.
		writeBytes(text.getBytes(encoding));
	}

	public String asString() {
		return new String(buf, 0, count, encoding);
	}

	/** The bytes from one position up to another, within what the buffer holds. */
	public byte[] slice(int from, int to) {
		// The end is held to count. copyRange and byteAt do not hold their indexes to count.
		return Arrays.copyOfRange(buf, from, Math.min(to, count));
	}

	public void append(byte b) {
		write(b);
	}

	public void append(byte[] bytes) {
		write(bytes, 0, bytes.length);
	}

	public void appendRange(byte[] bytes, int from, int to) {
		write(bytes, from, to - from);
	}

	public byte byteAt(int index) {
		return buf[index];
	}

	public byte[] copyRange(int from, int to) {
		return Arrays.copyOfRange(buf, from, to);
	}

	public byte[] toArray() {
		return toByteArray();
	}

	public void clear() {
		reset();
	}

	public int length() {
		return count;
	}

	/** Takes the bytes from one position up to another out of the buffer, in place. */
	public ArrayUtil removeRange(int from, int to) {
		// The tail moves left over the range. For example, "abcdef" with removeRange(1, 3) becomes
		// "adef", and count goes from 6 to 4.
		System.arraycopy(buf, to, buf, from, count - to);
		count -= to - from;
		return this;
	}

	public byte[] takeAll() {
		byte[] bytes = toByteArray();
		reset();
		return bytes;
	}

	/** The first position of the bytes in what the buffer holds, or -1. */
	public int indexOf(byte[] bytes) {
		return indexOf(buf, count, bytes);
	}

	/** A disabled buffer drops what is written to it. */
	public void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public synchronized void write(byte[] bytes, int offset, int length) {
		// While disabled, writes, appends and setText's bytes are dropped without error.
		if (enabled)
			super.write(bytes, offset, length);
	}

	@Override
	public synchronized void write(int b) {
		if (enabled)
			super.write(b);
	}

	/** The first index of needle in haystack, or -1. */
	static int indexOf(byte[] haystack, byte[] needle) {
		return indexOf(haystack, haystack.length, needle);
	}

	/** The first index of needle in the first length bytes of haystack, or -1. */
	private static int indexOf(byte[] haystack, int length, byte[] needle) {
		// An empty needle gives 0. A needle longer than length gives -1.
		next: for (int i = 0; i + needle.length <= length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (haystack[i + j] != needle[j])
					continue next;
			return i;
		}
		return -1;
	}
}
