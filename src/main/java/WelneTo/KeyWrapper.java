package WelneTo;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;

/** An AEAD stream: doFinal gives the last ciphertext, and the tag apart through getTag. */
class KeyWrapper extends StreamCipher {
	private final int tagLength;
	private byte[] tag;

	KeyWrapper(Cipher cipher, int tagLength) {
		super(cipher);
		this.tagLength = tagLength;
	}

	@Override
	byte[] doFinal(byte[] in, int offset, int length) throws GeneralSecurityException {
		byte[] all = super.doFinal(in, offset, length);
		tag = Arrays.copyOfRange(all, all.length - tagLength, all.length);
		return Arrays.copyOf(all, all.length - tagLength);
	}

	byte[] getTag() {
		return tag;
	}
}
