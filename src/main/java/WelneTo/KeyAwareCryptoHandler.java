/*
 * Crypto handler that routes key-related properties to a CryptoKeyHelper built from the same
 * constructor arguments as its base, handles LocalFile itself and passes every other property to
 * the base class.
 */
package WelneTo;

/**
 * 密钥加密处理器
 */
public class KeyAwareCryptoHandler extends CryptoHandlerBase {
    /**
     * 密钥助手
     */
    CryptoKeyHelper keyHelper;

    /**
     * 构造函数
     */
    public KeyAwareCryptoHandler(Object propswithauth, Object blobprefix) {
        super(propswithauth, blobprefix);
        keyHelper = new CryptoKeyHelper(propswithauth, blobprefix);
    }

    /**
     * 设置密钥来源
     *
     * @param source 来源
     */
    public void setKeySource(String source) {
        keyHelper.setSource(source);
    }

    /**
     * resolveCryptoProperty
     */
    @Override
    protected String resolveCryptoProperty(PropertyRequest property) throws EncryptionException {
        // Writes to the two API-selection flags update both the helper and the base so they agree;
        // reads of them fall to the next branch and come from the helper only.
        if (!property.isRead() && (property.matches("UseCryptoAPI") || property.matches("UseInternalSecurityAPI"))) {
            keyHelper.handle(property);
            return super.resolveCryptoProperty(property);
        } else if (property.matches("UseCryptoAPI") || property.matches("UseInternalSecurityAPI") || property.matches("UsePSS") || property.matches("UseOAEP") || property.matches("RequirePSS") || property.matches("RequireOAEP") || property.matches("OAEPRSAHashAlgorithm") || property.matches("OAEPMGF1HashAlgorithm") || property.matches("OAEPParams")) {
            return keyHelper.handle(property);
        } else if (property.matches("LocalFile")) {
            // A LocalFile read returns the stored path; a write stores the value and returns "".
            if (property.isRead())
                return getLocalFile();
            else {
                setLocalFile(property.getValue());
                return "";
            }
        }
        return super.resolveCryptoProperty(property);
    }
}
