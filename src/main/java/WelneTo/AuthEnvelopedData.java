package WelneTo;

/** AuthEnvelopedData (RFC 5083): EnvelopedData's parts, then the authenticated attributes [1] and the MAC. */
class AuthEnvelopedData extends EnvelopedData {
	AttributeTable authAttributes = new AttributeTable(0xA1, false);
	OctetString mac = new OctetString();

	@Override
	byte[] tail() {
		EncodeBuffer b = new EncodeBuffer();
		b.write(CLOSE);
		b.write(CLOSE);
		if (authAttributes.present)
			b.write(authAttributes.encode());
		b.write(mac.encode());
		b.write(CLOSE);
		return b.toByteArray();
	}
}
