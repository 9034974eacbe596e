package WelneTo;

import java.nio.charset.Charset;

/** Byte helpers. */
public class ByteUtil {
	/** The bytes of a text in a named encoding ("ascii", "utf-8", ...). */
	public static byte[] encode(String text, String charsetName) {
		return text.getBytes(Charset.forName(charsetName));
	}
}
