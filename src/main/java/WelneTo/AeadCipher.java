package WelneTo;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM: the tag length, and the associated data given with the key and the nonce. */
class AeadCipher extends BlockCipher {
	private int tagLength = 128;

	AeadCipher(String algorithm) {
		super(algorithm);
	}

	void setTagLength(int bits) {
		tagLength = bits;
	}

	StreamCipher initAead(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
		Cipher c = cipher(key, new GCMParameterSpec(tagLength, iv));
		c.updateAAD(aad);
		return new KeyWrapper(c, tagLength / 8);
	}
}
