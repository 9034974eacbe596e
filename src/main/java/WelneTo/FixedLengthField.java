/*
 * Field whose encoding always writes its value with length 12, set by the constructor and passed
 * to writeField.
 */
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
    public void encode(EncodeBuffer outputstream) throws EncryptionException {
        outputstream.writeField(value, length);
    }
}
