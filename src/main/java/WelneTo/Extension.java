/*
 * Holds one X.509 extension and hands its encoding and parsing to Bouncy Castle: asn1 builds the
 * extension from oid, critical and extnValue, and decodeBody fills those fields back from bytes.
 * Both constructors set tag 0x30, the DER SEQUENCE tag.
 */
package WelneTo;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/** An X.509 Extension: its OID, the critical flag and the value, read and written by Bouncy Castle. */
class Extension extends PublicKeyInfo {
	String oid;
	boolean critical;
	byte[] extnValue;

	Extension() {
		tag = 0x30;
	}

	Extension(String oid, boolean critical, byte[] extnValue) {
		this();
		this.oid = oid;
		this.critical = critical;
		this.extnValue = extnValue;
	}

	@Override
	ASN1Encodable asn1() {
		return new org.bouncycastle.asn1.x509.Extension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid), critical,
				new DEROctetString(extnValue));
	}

	@Override
	protected int decodeBody(byte[] data, int index) {
		super.decodeBody(data, index);
		// The base has read the body into value; it is wrapped again in the tag so that Bouncy
		// Castle parses a whole element.
		EncodeBuffer b = new EncodeBuffer();
		b.write(value);
		b.wrap(tag);
		try {
			org.bouncycastle.asn1.x509.Extension e = org.bouncycastle.asn1.x509.Extension
					.getInstance(ASN1Primitive.fromByteArray(b.toByteArray()));
			oid = e.getExtnId().getId();
			critical = e.isCritical();
			extnValue = e.getExtnValue().getOctets();
		} catch (IOException | IllegalArgumentException ex) {
			throw new EncryptionException(ex, 10192, "Bad Extension: " + EncryptionException.describe(ex));
		}
		return index + length;
	}
}
