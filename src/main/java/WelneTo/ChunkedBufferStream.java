/*
 * Adapts CipherCore to the CipherStateBase lifecycle: construction initialises the core and marks
 * key, IV and state ready, and each updateState call refills the inherited state through the core.
 */
package WelneTo;

class ChunkedBufferStream extends CipherStateBase
{
	private CipherCore cipher;
	
	ChunkedBufferStream(byte[] iv, byte[] key, int keyType, int keyLen, long counter, int chunkSize, int rounds) throws CryptoException
	{
		super(key, 64, 64, keyType, keyLen, 64);
		this.cipher = new CipherCore();
		this.cipher.init(iv, key, counter, chunkSize, rounds);
		this.keyReady = true;
		this.ivReady = true;
		this.stateReady = true;
	}
	
	@Override
	protected void updateState() throws Exception
	{
		cipher.update(state);
	}
}
