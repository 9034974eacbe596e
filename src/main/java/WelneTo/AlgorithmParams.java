package WelneTo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERNull;

/** ASN.1 NULL: the parameters of an algorithm that has none. */
class AlgorithmParams extends PublicKeyInfo {
	@Override
	ASN1Encodable asn1() {
		return DERNull.INSTANCE;
	}
}
