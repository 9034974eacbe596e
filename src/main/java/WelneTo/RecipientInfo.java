/*
 * Encodes a key-transport recipient as a DER sequence of version, recipient identifier,
 * key-encryption algorithm and encrypted key, with the identifier's form chosen by the version
 * value.
 */
package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/** KeyTransRecipientInfo: version 0 names the recipient by issuer and serial, version 2 by [0] key identifier. */
class RecipientInfo extends PublicKeyInfo {
	IntegerValue version = new IntegerValue();
	IssuerSerial issuerAndSerial = new IssuerSerial();
	OctetString subjectKeyId = new OctetString();
	AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier();
	OctetString encryptedKey = new OctetString();

	@Override
	ASN1Encodable asn1() throws IOException {
		// Version 2 gives the key identifier under an IMPLICIT [0] tag (false means not explicit);
		// every other version value encodes issuer and serial.
		ASN1Encodable rid = version.value == 2 ? new DERTaggedObject(false, 0, of(subjectKeyId)) : of(issuerAndSerial);
		return new DERSequence(new ASN1Encodable[] {of(version), rid, of(keyEncryptionAlgorithm), of(encryptedKey)});
	}
}
