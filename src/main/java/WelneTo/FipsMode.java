/*
 * Gives a fixed answer on 3DES and computes message digests under the algorithm names that
 * KeyAlgorithms knows.
 */
package WelneTo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class FipsMode {
	private FipsMode() {
	}

	/** 3DES encryption is no longer approved (SP 800-131A). */
	static boolean isTripleDesAllowed() {
		return false;
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			// An unknown name already fails inside toJdkName.
			return MessageDigest.getInstance(KeyAlgorithms.toJdkName(algorithm)).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e, 10220, "Unable to compute message digest.");
		}
	}
}
