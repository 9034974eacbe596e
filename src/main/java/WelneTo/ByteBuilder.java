/*
 * Collects text as UTF-8 bytes and raw byte arrays in one growing buffer.
 */
package WelneTo;

import java.io.ByteArrayOutputStream;

class ByteBuilder extends ByteArrayOutputStream {
	void append(String s) {
		writeBytes(ByteUtil.toBytes(s));
	}

	void append(byte[] b) {
		writeBytes(b);
	}
}
