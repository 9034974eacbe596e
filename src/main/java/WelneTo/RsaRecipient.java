/*
 * Decodes a DER certificate with Bouncy Castle into issuer, serial number and subject key, and
 * keeps the given bytes. asn1 re-parses those stored bytes, so decode must run before asn1.
 */
package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;

/** An X.509 certificate as read by Bouncy Castle: the issuer, the serial number and the public key. */
class RsaRecipient extends PublicKeyInfo {
	Info info;

	static class Info {
		PublicKeyInfo issuer;
		PublicKeyInfo serialNumber;
		KeyInfo subjectPublicKey = new KeyInfo();
	}

	static class KeyInfo {
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
		PublicKeyInfo publicKey;
	}

	void decode(byte[] der) {
		encoded = der;
		try {
			TBSCertificate tbs = Certificate.getInstance(der).getTBSCertificate();
			info = new Info();
			info.issuer = element(tbs.getIssuer());
			info.serialNumber = element(tbs.getSerialNumber());
			SubjectPublicKeyInfo spki = tbs.getSubjectPublicKeyInfo();
			info.subjectPublicKey.algorithm.algorithm.value = spki.getAlgorithm().getAlgorithm().getId();
			ASN1Encodable params = spki.getAlgorithm().getParameters();
			// Only an object identifier parameter, such as a named curve, is kept as the key's
			// parameters; other parameter forms leave them unset.
			if (params instanceof ASN1ObjectIdentifier) {
				EcPoint curve = new EcPoint();
				curve.value = ((ASN1ObjectIdentifier) params).getId();
				info.subjectPublicKey.algorithm.parameters = curve;
			}
			// For the RSA encryption algorithm the key bits are parsed into modulus and exponent,
			// each as BigInteger two's-complement bytes that may begin with a zero byte; other
			// algorithms keep the raw key bits.
			if (info.subjectPublicKey.algorithm.algorithm.value.equals("1.2.840.113549.1.1.1")) {
				RSAPublicKey rsa = RSAPublicKey.getInstance(spki.parsePublicKey());
				PublicKeyPair pair = new PublicKeyPair();
				pair.modulus.value = rsa.getModulus().toByteArray();
				pair.exponent.value = rsa.getPublicExponent().toByteArray();
				info.subjectPublicKey.publicKey = pair;
			} else {
				info.subjectPublicKey.publicKey = new PublicKeyInfo();
				info.subjectPublicKey.publicKey.value = spki.getPublicKeyData().getBytes();
			}
		} catch (IOException | IllegalArgumentException e) {
			// Malformed input from any step surfaces as an EncryptionException with code 10280.
			throw new EncryptionException(e, 10280, "Unable to parse certificate: " + EncryptionException.describe(e));
		}
	}

	private static PublicKeyInfo element(ASN1Encodable part) throws IOException {
		PublicKeyInfo e = new PublicKeyInfo();
		e.decode(part.toASN1Primitive().getEncoded(ASN1Encoding.DER), 0);
		e.encoded = e.value;
		return e;
	}

	@Override
	ASN1Encodable asn1() throws IOException {
		// Encodes from the stored certificate bytes, so changes made to info do not change the
		// output.
		return ASN1Primitive.fromByteArray(encoded);
	}
}
