package WelneTo;

/**
 * A keystream cipher that works a state block at a time: crypt XORs data with the keystream and asks the subclass
 * for the next state (updateState) each time the current one is used up.
 */
abstract class CipherStateBase {
	protected byte[] state;
	protected boolean keyReady;
	protected boolean ivReady;
	protected boolean stateReady;
	private int used;

	CipherStateBase(byte[] key, int blockSize, int stateSize, int keyType, int keyLength, int bufferSize) {
		state = new byte[stateSize];
		used = stateSize;
	}

	protected abstract void updateState() throws Exception;

	/** Encrypts or decrypts length bytes of in into out (the same operation both ways). */
	void crypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws CryptoException {
		if (!keyReady || !ivReady || !stateReady)
			throw new CryptoException("The cipher is not initialised.", null);
		for (int i = 0; i < length; i++) {
			if (used == state.length) {
				try {
					updateState();
				} catch (Exception e) {
					throw new CryptoException("Unable to compute the keystream: " + e.getMessage(), e);
				}
				used = 0;
			}
			out[outOffset + i] = (byte) (in[inOffset + i] ^ state[used++]);
		}
	}
}
