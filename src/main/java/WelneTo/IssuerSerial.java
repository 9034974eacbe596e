package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** IssuerAndSerialNumber: the issuer's Name and the certificate's serial number. */
class IssuerSerial extends PublicKeyInfo {
	PublicKeyInfo issuer;
	PublicKeyInfo serialNumber;

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(issuer, serialNumber);
	}
}
