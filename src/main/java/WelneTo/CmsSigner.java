/*
 * Picks the signature scheme from the key type and the PSS flag, prepares the bytes to sign (the
 * digest itself or its DER DigestInfo), and runs them through one JCA Signature in the private
 * helper. Any provider or encoding failure comes out as an EncryptionException with code 10220.
 */
package WelneTo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Signs a digest that is already computed: RSA PKCS#1 v1.5 and ECDSA through the JDK, RSA-PSS through Bouncy Castle. */
final class CmsSigner {
	/**
	 * A private provider instance passed straight to getInstance, so the PSS path works without
	 * Bouncy Castle being registered with the JVM's Security providers.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	private CmsSigner() {
	}

	/**
	 * The digest must already be the hash named by hashName; the private key check runs first, so
	 * a certificate without one fails with 10199 before any provider is asked.
	 */
	static byte[] sign(CertHolder certificate, byte[] digest, String hashName, boolean usePss, boolean includeContent,
			int count) throws EncryptionException {
		if (certificate.getPrivateKey() == null)
			throw new EncryptionException(10199, "The signing certificate has no private key.");
		try {
			// Key type 3 takes this path whatever usePss says; NONEwithECDSA signs the given bytes
			// without hashing them again.
			if (certificate.getKeyType() == 3)
				return sign(Signature.getInstance("NONEwithECDSA"), certificate, digest);
			if (usePss) {
				String hash = KeyAlgorithms.toJdkName(hashName);
				Signature s = Signature.getInstance("NONEwithRSASSA-PSS", BC);
				// The salt length equals the digest length (32 bytes for a SHA-256 digest), MGF1
				// uses the same hash, and trailer field 1 is the standard one.
				s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), digest.length, 1));
				return sign(s, certificate, digest);
			}
			// NONEwithRSA only pads, so PKCS#1 v1.5 needs the digest wrapped here in a DigestInfo
			// with the hash OID and NULL parameters.
			DigestInfo info = new DigestInfo(new AlgorithmIdentifier(
					new ASN1ObjectIdentifier(KeyAlgorithms.toOid(hashName)), DERNull.INSTANCE), digest);
			return sign(Signature.getInstance("NONEwithRSA"), certificate, info.getEncoded(ASN1Encoding.DER));
		} catch (GeneralSecurityException | IOException e) {
			throw new EncryptionException(e, 10220, "Unable to sign: " + EncryptionException.describe(e));
		}
	}

	/**
	 * initSign must come before update, since a Signature rejects data until it is initialised.
	 */
	private static byte[] sign(Signature s, CertHolder certificate, byte[] data) throws GeneralSecurityException {
		s.initSign(certificate.getPrivateKey());
		s.update(data);
		return s.sign();
	}
}
