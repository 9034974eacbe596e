/*
 * Maps short cipher names to BlockCipher objects, sets their mode and encrypts a content key to an
 * RSA public key. Call getCipher first. Then setMode rewrites the transformation, which
 * BlockCipher reads only when init builds the JDK cipher.
 */
package WelneTo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class CipherUtil {
	private CipherUtil() {
	}

	static BlockCipher getCipher(String name) {
		// Names match exactly and are case-sensitive. An unknown name gives null, so the caller
		// must check the result.
		switch (name) {
			case "3des": return new BlockCipher("DESede");
			case "rc2": return new BlockCipher("RC2");
			case "des": return new BlockCipher("DES");
			case "rc4": return new BlockCipher("ARCFOUR");
			case "aes": return new BlockCipher("AES");
			case "aes-gcm": return new AeadCipher("AES");
			default: return null;
		}
	}

	/** 1: GCM without padding; 2: CBC with PKCS#7 padding. RC4 has no mode. */
	static void setMode(BlockCipher cipher, int mode) {
		// Any mode other than 1 selects CBC. For example, AES with mode 2 becomes
		// AES/CBC/PKCS5Padding.
		if (!cipher.algorithm.equals("ARCFOUR"))
			cipher.transformation = cipher.algorithm + (mode == 1 ? "/GCM/NoPadding" : "/CBC/PKCS5Padding");
	}

	/** Encrypts the content key for an RSA recipient, with PKCS#1 v1.5 or OAEP. */
	static byte[] wrapKey(Object key, byte[] contentKey, boolean oaep, byte[] label, String digest, String mgfDigest)
			throws CryptoException {
		if (!(key instanceof KeyParams))
			throw new CryptoException("Key transport needs an RSA recipient; an EC key needs key agreement.", null);
		try {
			KeyParams rsa = (KeyParams) key;
			// The modulus and exponent bytes are read as unsigned big-endian values (signum 1), so
			// a set high bit cannot make them negative.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, rsa.modulus), new BigInteger(1, rsa.exponent)));
			Cipher c = Cipher.getInstance(oaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
			// OAEP takes the digest and the MGF1 digest by their JDK names and uses the label as
			// PSource. PKCS#1 v1.5 needs no parameters.
			if (oaep)
				c.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec(KeyAlgorithms.toJdkName(digest), "MGF1",
						new MGF1ParameterSpec(KeyAlgorithms.toJdkName(mgfDigest)), new PSource.PSpecified(label)));
			else
				c.init(Cipher.ENCRYPT_MODE, publicKey);
			return c.doFinal(contentKey);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to wrap the content key: " + e.getMessage(), e);
		}
	}
}
