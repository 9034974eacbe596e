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
    CryptoBlockState(byte[] xorstate, byte[] xorachtabelle, int xorachtmod, int taste, long cryptkey, int CRC, int size) throws CryptoException {
        super(xorachtabelle, 64, 64, xorachtmod, taste, 64);
        cipher.init(xorstate, xorachtabelle, cryptkey, CRC, size);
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
