package WelneTo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

final class ByteUtil {
	private ByteUtil() {
	}

	/** The bytes of a text in a named encoding ("ascii", "utf-8", ...). */
	static byte[] encode(String text, String charsetName) {
		return text.getBytes(Charset.forName(charsetName));
	}

	static boolean equalsText(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	static boolean isNullOrEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	static String[] split(String s, String separator) {
		return StringUtils.split(s, false, separator, false);
	}

	/** The UTF-8 bytes of a text. */
	static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] slice(byte[] b, int offset, int length) {
		return Arrays.copyOfRange(b, offset, offset + length);
	}

	static byte[] copy(byte[] b) {
		return b.clone();
	}

	/** Base64 of a range, in lines of 76 characters when lineBreaks is set. */
	static byte[] encodeBase64(byte[] b, int offset, int length, boolean lineBreaks) {
		return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(slice(b, offset, length));
	}
}
