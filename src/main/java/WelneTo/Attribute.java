/*
 * Encodes a CMS attribute as a SEQUENCE of its type OID and a SET of values; each setter leaves
 * exactly one value.
 */
package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** A CMS Attribute: its type and a SET of values. */
class Attribute extends PublicKeyInfo {
	EcPoint type = new EcPoint();
	ElementSequence values = new ElementSequence();

	void setObjectIdentifier(String oid) {
		EcPoint v = new EcPoint();
		v.value = oid;
		// Clearing first makes each call replace any value an earlier setter added.
		values.elements.clear();
		values.add(v);
	}

	void setOctetString(byte[] b) {
		values.elements.clear();
		values.add(new OctetString(b));
	}

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(type, values);
	}
}
