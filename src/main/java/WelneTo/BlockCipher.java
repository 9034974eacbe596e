/*
 * Builds a JDK Cipher in encrypt mode for a named algorithm and wraps it in a StreamCipher. The
 * transformation is the bare algorithm name until CipherUtil.setMode changes it.
 */
package WelneTo;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A content cipher of the JDK by algorithm; CipherUtil.setMode picks the mode. */
class BlockCipher {
	final String algorithm;
	String transformation;

	BlockCipher(String algorithm) {
		this.algorithm = algorithm;
		this.transformation = algorithm;
	}

	StreamCipher init(byte[] key, byte[] iv) throws CryptoException {
		// RC4 takes no parameters. RC2 gets its effective key bits from the key length, so a
		// 16-byte key gives 128. The rest take the IV.
		AlgorithmParameterSpec spec = algorithm.equals("ARCFOUR") ? null
				: algorithm.equals("RC2") ? new RC2ParameterSpec(key.length * 8, iv) : new IvParameterSpec(iv);
		return new StreamCipher(cipher(key, spec));
	}

	Cipher cipher(byte[] key, AlgorithmParameterSpec spec) throws CryptoException {
		try {
			Cipher c = Cipher.getInstance(transformation);
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), spec);
			return c;
		} catch (GeneralSecurityException e) {
			// Any JCE setup failure, such as a bad key size or an unknown transformation, becomes
			// a CryptoException naming the transformation.
			throw new CryptoException("Unable to set up " + transformation + ": " + e.getMessage(), e);
		}
	}
}
