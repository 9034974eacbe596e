package WelneTo;

/**
 * 固定长度字段
 */
class FixedLengthField extends PublicKeyInfo {
    /**
     * constructor
     */
    public FixedLengthField() {
        length = 12;
    }

    /**
     * writeTo
     *
     * @param outputstream outputstream
     */
    @Override
    public void writeTo(FieldWriter outputstream) throws EncryptionException {
        outputstream.writeField(value, length);
    }
}
