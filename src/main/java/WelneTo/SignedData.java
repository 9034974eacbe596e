package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** CMS SignedData: the version, the digest algorithms, the encapsulated content, the certificates, the signers. */
class SignedData extends PublicKeyInfo {
	IntegerValue version = new IntegerValue();
	ElementSequence digestAlgorithms = new ElementSequence();
	ContentInfo contentInfo = new ContentInfo();
	CertificateSet certificates = new CertificateSet();
	ElementSequence signerInfos = new ElementSequence();

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(version, digestAlgorithms, contentInfo, certificates, signerInfos);
	}
}
