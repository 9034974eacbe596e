/*
 * Cipher state that passes key settings to the base with three sizes fixed at 64, initializes a
 * CipherCore from the IV, key, counter, block size and rounds, marks key, IV and state ready, and
 * delegates each state update to that core.
 */
package WelneTo;

/**
 * 分组状态
 */
class CryptoBlockState extends CipherStateBase {
    /**
     * 密码引擎
     */
    private CipherCore cipher = new CipherCore();

    /**
     * 构造函数
     */
    CryptoBlockState(byte[] iv, byte[] key, int keyType, int keyLength, long counter, int blockSize, int rounds) throws CryptoException {
        super(key, 64, 64, keyType, keyLength, 64);
        cipher.init(iv, key, counter, blockSize, rounds);
        keyReady = true;
        ivReady = true;
        stateReady = true;
    }

    /**
     * updateState
     */
    @Override
    protected void updateState() throws Exception {
        cipher.update(state);
    }
}
