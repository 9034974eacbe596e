package WelneTo;

import java.util.Arrays;

/** Reads the tag and the definite length of a DER element; readContent gives the content of the last header read. */
class ContentReader {
	int tag;
	int length;
	int start;

	ContentReader readHeader(byte[] data, int offset) {
		if (offset + 2 > data.length)
			throw new EncryptionException(10192, "The ASN.1 data ends inside a header.");
		tag = data[offset] & 0xff;
		int n = data[offset + 1] & 0xff;
		start = offset + 2;
		if (n > 0x80 && n <= 0x84) {
			int size = n & 0x7f;
			n = 0;
			for (int i = 0; i < size; i++)
				n = (n << 8) | (data[start++] & 0xff);
		} else if (n >= 0x80) {
			throw new EncryptionException(10192, "Unsupported ASN.1 length form.");
		}
		if (n < 0 || start + n > data.length)
			throw new EncryptionException(10192, "The ASN.1 length runs past the data.");
		length = n;
		return this;
	}

	byte[] readContent(byte[] data) {
		return Arrays.copyOfRange(data, start, start + length);
	}
}
