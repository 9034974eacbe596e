package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * CMS SignerInfo: version 1 names the signer by issuer and serial, version 3 by [0] key identifier. The signed
 * attributes are the caller's table when one is given, else the ones built here.
 */
class SignerInfo extends PublicKeyInfo {
	IntegerValue version = new IntegerValue();
	IssuerSerial issuerAndSerialNumber = new IssuerSerial();
	OctetString subjectKeyIdentifier = new OctetString();
	AlgorithmIdentifier digestAlgorithm;
	AttributeTable signedAttributes = new AttributeTable(0xA0, false);
	AttributeTable signedAttributeTable;
	AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier();
	OctetString signature = new OctetString();
	AttributeTable unsignedAttributeTable;

	@Override
	ASN1Encodable asn1() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(of(version));
		v.add(version.value == 3 ? new DERTaggedObject(false, 0, of(subjectKeyIdentifier)) : of(issuerAndSerialNumber));
		v.add(of(digestAlgorithm));
		if (signedAttributeTable != null)
			for (PublicKeyInfo e : signedAttributeTable.elements)
				v.add(of(e));
		else if (signedAttributes.present)
			v.add(of(signedAttributes));
		v.add(of(signatureAlgorithm));
		v.add(of(signature));
		if (unsignedAttributeTable != null)
			for (PublicKeyInfo e : unsignedAttributeTable.elements)
				v.add(of(e));
		return new DERSequence(v);
	}
}
