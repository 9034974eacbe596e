package WelneTo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/** An OBJECT IDENTIFIER, in dotted text. */
class EcPoint extends PublicKeyInfo {
	String value;

	@Override
	ASN1Encodable asn1() {
		return new ASN1ObjectIdentifier(value);
	}
}
