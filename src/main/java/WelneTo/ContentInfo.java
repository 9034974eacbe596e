package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;

/** ContentInfo: a content type and the content under [0] EXPLICIT. */
class ContentInfo extends PublicKeyInfo {
	EcPoint contentType = new EcPoint();
	PaddedEncoder content = new PaddedEncoder();

	@Override
	ASN1Encodable asn1() throws IOException {
		return seq(contentType, content);
	}

	/** The BER of an enveloped message, split where the encrypted content goes. */
	EncodedData encodeStream() {
		EnvelopedData ed = (EnvelopedData) content.inner;
		EncodeBuffer b = new EncodeBuffer();
		b.write(EnvelopedData.OPEN);
		b.write(contentType.encode());
		b.write(new byte[] {(byte) 0xA0, (byte) 0x80});
		b.write(ed.head());
		int offset = b.toByteArray().length;
		b.write(ed.tail());
		b.write(EnvelopedData.CLOSE);
		b.write(EnvelopedData.CLOSE);
		return new EncodedData(b.toByteArray(), offset);
	}
}
