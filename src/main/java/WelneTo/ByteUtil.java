package WelneTo;

import java.nio.charset.Charset;

final class ByteUtil {
	private ByteUtil() {
	}

	/** The bytes of a text in a named encoding ("ascii", "utf-8", ...). */
	static byte[] encode(String text, String charsetName) {
		return text.getBytes(Charset.forName(charsetName));
	}
}
