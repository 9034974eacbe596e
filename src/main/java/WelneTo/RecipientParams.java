/*
 * Encodes OAEP parameters as a DER sequence that holds each part present under its own explicit
 * context tag.
 */
package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/** RSAES-OAEP-params (RFC 4055): the hash, the mask generation and the label source, each [n] EXPLICIT. */
class RecipientParams extends PublicKeyInfo {
	AlgorithmIdentifier hashAlgorithm;
	DigestParams maskGenAlgorithm;
	AlgorithmIdentifier pSourceAlgorithm;

	@Override
	ASN1Encodable asn1() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		PublicKeyInfo[] parts = {hashAlgorithm, maskGenAlgorithm, pSourceAlgorithm};
		// The array index is the tag number, so hash is [0], mask generation [1] and label source
		// [2]; a null part is left out, and when all three are null the sequence is empty.
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				v.add(new DERTaggedObject(true, i, of(parts[i])));
		return new DERSequence(v);
	}
}
