/*
 * Builds the coded EncryptionException values the EDI writer throws: 1011 from stateError, 1006
 * for an unknown tag and 306 around an IOException. It also holds small null-tolerant string and
 * file tests.
 */
package WelneTo;

import java.io.File;
import java.io.IOException;

/** The errors and small tests of the EDI writer. */
class EdiErrorFactory {
	static EncryptionException stateError(String message) {
		return new EncryptionException(1011, message);
	}

	static EncryptionException unknownSegment(String tag) {
		return new EncryptionException(1006, "Unknown segment or element: " + tag);
	}

	static EncryptionException wrap(IOException e) {
		return new EncryptionException(306, "An I/O exception has occurred: " + EncryptionException.describe(e));
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static boolean fileExists(String path) {
		return new File(path).exists();
	}

	static boolean matchesTag(String tag, String expected) {
		// A null tag gives false rather than throwing, and case is ignored, so "unh" matches
		// "UNH".
		return tag != null && tag.equalsIgnoreCase(expected);
	}
}
