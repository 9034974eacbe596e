package WelneTo;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.ASN1OctetString;

/** A certificate, the private key that goes with it (when there is one) and the certificates that issued it. */
public class CertHolder {
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final X509Certificate[] issuers;

	public CertHolder(X509Certificate certificate, PrivateKey privateKey, X509Certificate... issuers) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.issuers = issuers;
	}

	byte[] getEncoded() {
		try {
			return certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new EncryptionException(e, 10280, "Unable to encode the certificate.");
		}
	}

	X500Principal getSubject() {
		return certificate.getSubjectX500Principal();
	}

	X500Principal getIssuer() {
		return certificate.getIssuerX500Principal();
	}

	BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	PrivateKey getPrivateKey() {
		return privateKey;
	}

	/** The key identifier of the SubjectKeyIdentifier extension, or null. */
	byte[] getSubjectKeyIdentifier() {
		byte[] ext = certificate.getExtensionValue("2.5.29.14");
		return ext == null ? null
				: ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
	}

	/** 1 RSA, 2 DSA, 3 EC. */
	int getKeyType() {
		String alg = certificate.getPublicKey().getAlgorithm();
		return alg.equals("EC") ? 3 : alg.equals("DSA") ? 2 : 1;
	}

	/** This certificate, then its issuers. */
	CertHolder[] getChain() {
		CertHolder[] chain = new CertHolder[issuers.length + 1];
		chain[0] = this;
		for (int i = 0; i < issuers.length; i++)
			chain[i + 1] = new CertHolder(issuers[i], null);
		return chain;
	}
}
