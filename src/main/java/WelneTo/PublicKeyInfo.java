package WelneTo;

import java.io.IOException;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/** An ASN.1 element: a tag and its content; structures give their form to Bouncy Castle, which writes the DER. */
class PublicKeyInfo {
	int tag = -1;
	int length;
	byte[] value;
	/** What was read for the element, where kept: a certificate's DER, the content of a part of it. */
	byte[] encoded;
	boolean decoded;
	boolean present = true;

	void setPresent(boolean present) {
		this.present = present;
	}

	/** The element as a Bouncy Castle object; this one is a plain tag and content. */
	ASN1Encodable asn1() throws IOException {
		EncodeBuffer b = new EncodeBuffer();
		b.write(value);
		b.wrap(tag);
		return ASN1Primitive.fromByteArray(b.toByteArray());
	}

	public void encode(EncodeBuffer out) throws EncryptionException {
		try {
			out.write(asn1().toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new EncryptionException(e, 10220, "Unable to encode: " + EncryptionException.describe(e));
		}
	}

	/** The DER bytes of this element. */
	public byte[] encode() throws EncryptionException {
		EncodeBuffer b = new EncodeBuffer();
		encode(b);
		return b.toByteArray();
	}

	static ASN1Encodable of(PublicKeyInfo e) throws IOException {
		return ASN1Primitive.fromByteArray(e.encode());
	}

	/** A SEQUENCE of the elements that are present. */
	static DERSequence seq(PublicKeyInfo... parts) throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (PublicKeyInfo p : parts)
			if (p != null && p.present)
				v.add(of(p));
		return new DERSequence(v);
	}

	public int decode(byte[] data, int index) throws EncryptionException {
		if (decoded)
			return index;
		return parseFrom(data, index);
	}

	/** Reads the header, then the content through decodeBody. */
	protected int parseFrom(byte[] data, int index) {
		ContentReader h = new ContentReader().readHeader(data, index);
		checkTag(h);
		length = h.length;
		int at = decodeBody(data, h.start);
		return at == h.start + h.length ? finishDecode(data, at) : at;
	}

	protected int decodeBody(byte[] data, int index) {
		value = Arrays.copyOfRange(data, index, index + length);
		return index + length;
	}

	protected int finishDecode(byte[] data, int index) {
		decoded = true;
		return index;
	}

	protected int finishParse(byte[] data, ContentReader h) {
		checkTag(h);
		length = h.length;
		return finishDecode(data, h.start + h.length);
	}

	private void checkTag(ContentReader h) {
		if (tag >= 0 && h.tag != tag)
			throw new EncryptionException(10192, "Expected tag " + tag + ", found " + h.tag + ".");
		tag = h.tag;
	}
}
