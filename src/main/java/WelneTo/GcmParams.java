package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** GCMParameters (RFC 5084): the 12-byte nonce and the tag length. */
class GcmParams extends PublicKeyInfo {
	FixedLengthField nonce = new FixedLengthField();
	IntegerValue icvLength = new IntegerValue();

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(nonce, icvLength);
	}
}
