package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** AlgorithmIdentifier: an OID and its parameters (NULL unless set; absent after setPresent(false)). */
class AlgorithmIdentifier extends PublicKeyInfo {
	EcPoint algorithm = new EcPoint();
	PublicKeyInfo parameters = new AlgorithmParams();

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(algorithm, parameters);
	}
}
