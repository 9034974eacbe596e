/*
 * Encodes text as UTF-8 bytes; a null string throws NullPointerException.
 */
package WelneTo;

import java.nio.charset.StandardCharsets;

public class TextEncoder {
	public static byte[] toUtf8Bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
