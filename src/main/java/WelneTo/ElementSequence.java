package WelneTo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

/** SEQUENCE OF (tag 0x30), SET OF (0x31, sorted as DER wants) or a set under an IMPLICIT context tag (0xA0, 0xA1...). */
class ElementSequence extends PublicKeyInfo {
	List<PublicKeyInfo> elements = new ArrayList<>();

	ElementSequence() {
		tag = 0x31;
	}

	ElementSequence(int tag, boolean present) {
		this.tag = tag;
		this.present = present;
	}

	void add(PublicKeyInfo element) {
		elements.add(element);
	}

	@Override
	ASN1Encodable asn1() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PublicKeyInfo e : elements)
			v.add(of(e));
		if (tag == 0x30)
			return new DERSequence(v);
		DERSet set = new DERSet(v);
		return tag == 0x31 ? set : new DERTaggedObject(false, tag & 0x1f, set);
	}

	/** The element that decodes the next item. */
	protected PublicKeyInfo newElement() {
		return new PublicKeyInfo();
	}

	@Override
	protected int decodeBody(byte[] data, int index) {
		int end = index + length;
		while (index < end) {
			PublicKeyInfo e = newElement();
			index = e.decode(data, index);
			elements.add(e);
		}
		return index;
	}
}
