/*
 * Encodes a sequence of Extension elements under tag 0x30. Each element is encoded into one
 * buffer, the buffer is wrapped with the tag, and its bytes go to the output. Any element that is
 * not an Extension stops encoding with error 222. newElement supplies Extension instances to the
 * base sequence.
 */
package WelneTo;

class ExtensionsElement extends ElementSequence {

	public ExtensionsElement() {
		tag = 0x30;
	}

	@Override
	public void encode(EncodeBuffer out) throws EncryptionException {
        EncodeBuffer content = new EncodeBuffer();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof Extension)) {
                throw new EncryptionException(222, "Type validation error in Extensions.");
            }
            ((Extension)elements.get(i)).encode(content);
        }
        content.wrap(tag);
        out.write(content.toByteArray());
	}

	@Override
	protected PublicKeyInfo newElement() {
		return new Extension();
	}
}
