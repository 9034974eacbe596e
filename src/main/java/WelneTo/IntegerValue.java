package WelneTo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;

/** An INTEGER that fits an int, such as a version. */
class IntegerValue extends PublicKeyInfo {
	int value;

	@Override
	ASN1Encodable asn1() {
		return new ASN1Integer(value);
	}
}
