package WelneTo;

class ExtensionsElement extends ElementSequence {

	public ExtensionsElement() {
		tag = 0x30;
	}

	@Override
	public void encode(DerWriter addFormatTo) throws EncryptionException {
        DerWriter addFormatTo1 = new DerWriter();
        for (int i = 0; i < elements.size(); i++) {
            if (!(elements.get(i) instanceof Extension)) {
                throw new EncryptionException(222, "Type validation error in Extensions.");
            }
            ((Extension)elements.get(i)).encode(addFormatTo1);
        }
        addFormatTo1.wrapWithTag(tag);
        addFormatTo.write(addFormatTo1.toByteArray());
	}

	@Override
	protected Element newElement() {
		return new Extension();
	}
}
