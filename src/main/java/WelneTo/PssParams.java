/*
 * Builds the RSASSA-PSS parameter structure from dotted hash OIDs and a salt length. A negative
 * salt length is resolved once, at construction, to the hash's digest size.
 */
package WelneTo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** RSASSA-PSS-params (RFC 4055); a salt length of -1 means the length of the hash. */
class PssParams extends PublicKeyInfo {
	private final String hashOid;
	private final String mgfHashOid;
	private final int saltLength;

	PssParams(String hashOid, String mgfHashOid, int saltLength) {
		this.hashOid = hashOid;
		this.mgfHashOid = mgfHashOid;
		// Hashing an empty input yields a digest of the hash's full output length, so -1 becomes
		// that length.
		this.saltLength = saltLength < 0 ? FipsMode.digest(KeyAlgorithms.toAlgorithmName(hashOid), new byte[0]).length
				: saltLength;
	}

	@Override
	ASN1Encodable asn1() {
		AlgorithmIdentifier mgfHash = new AlgorithmIdentifier(new ASN1ObjectIdentifier(mgfHashOid), DERNull.INSTANCE);
		// Both hash identifiers carry NULL parameters, the mask function is MGF1 over the mgf
		// hash, and the trailer field is always 1.
		return new RSASSAPSSparams(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashOid), DERNull.INSTANCE),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, mgfHash), new ASN1Integer(saltLength),
				new ASN1Integer(1));
	}
}
