package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/** RC2-CBC-Parameter (RFC 8018): the version that codes the effective key bits, and the IV. */
class Rc2Params extends PublicKeyInfo {
	OctetString iv = new OctetString();
	private int version;

	void setKeyBits(int bits) {
		version = bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits;
	}

	@Override
	ASN1Encodable asn1() throws IOException {
		return new DERSequence(new ASN1Encodable[] {new ASN1Integer(version), of(iv)});
	}
}
