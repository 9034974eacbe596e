package WelneTo;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/** A JDK cipher set up to encrypt; a stream cipher counts as blocks of one byte. */
class StreamCipher {
	final Cipher cipher;

	StreamCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	int getBlockSize() {
		return Math.max(1, cipher.getBlockSize());
	}

	int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws GeneralSecurityException {
		return cipher.update(in, offset, length, out, outOffset);
	}

	byte[] doFinal(byte[] in, int offset, int length) throws GeneralSecurityException {
		return cipher.doFinal(in, offset, length);
	}
}
