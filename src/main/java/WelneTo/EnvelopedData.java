package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * EnvelopedData, written with indefinite lengths (BER) around the encrypted content, which the encrypting stream
 * puts between head() and tail() as OCTET STRING segments.
 */
class EnvelopedData extends PublicKeyInfo {
	static final byte[] OPEN = {0x30, (byte) 0x80};
	static final byte[] CLOSE = {0, 0};

	IntegerValue version = new IntegerValue();
	ElementSequence recipientInfos = new ElementSequence();
	ContentSpec encryptedContentInfo = new ContentSpec();

	/** EncryptedContentInfo: the content type and the content-encryption algorithm. */
	static class ContentSpec {
		EcPoint contentType = new EcPoint();
		AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
	}

	/** Up to and with the [0] that opens the encrypted content. */
	byte[] head() {
		EncodeBuffer b = new EncodeBuffer();
		b.write(OPEN);
		b.write(version.encode());
		b.write(recipientInfos.encode());
		b.write(OPEN);
		b.write(encryptedContentInfo.contentType.encode());
		b.write(encryptedContentInfo.contentEncryptionAlgorithm.encode());
		b.write(new byte[] {(byte) 0xA0, (byte) 0x80});
		return b.toByteArray();
	}

	/** From the end of the encrypted content to the end of this structure. */
	byte[] tail() {
		EncodeBuffer b = new EncodeBuffer();
		b.write(CLOSE);
		b.write(CLOSE);
		b.write(CLOSE);
		return b.toByteArray();
	}

	/** The structure with an empty encrypted content. */
	@Override
	ASN1Encodable asn1() throws IOException {
		EncodeBuffer b = new EncodeBuffer();
		b.write(head());
		b.write(tail());
		return ASN1Primitive.fromByteArray(b.toByteArray());
	}
}
