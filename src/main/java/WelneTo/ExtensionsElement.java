package WelneTo;

class ExtensionsElement extends ElementSequence {

	public ExtensionsElement() {
		tag = 0x30;
	}

	@Override
	public void encode(EncodeBuffer addFormatTo) throws EncryptionException {
        EncodeBuffer addFormatTo1 = new EncodeBuffer();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof Extension)) {
                throw new EncryptionException(222, "Type validation error in Extensions.");
            }
            ((Extension)elements.get(i)).encode(addFormatTo1);
        }
        addFormatTo1.wrap(tag);
        addFormatTo.write(addFormatTo1.toByteArray());
	}

	@Override
	protected PublicKeyInfo newElement() {
		return new Extension();
	}
}
