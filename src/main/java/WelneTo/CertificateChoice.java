package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** One certificate of a CertificateSet, written as read. */
class CertificateChoice extends PublicKeyInfo {
	RsaRecipient certificate;

	@Override
	ASN1Encodable asn1() throws IOException {
		return of(certificate);
	}
}
