package WelneTo;

class ChunkedBufferStream extends CipherStateBase
{
	private CipherCore cipher;
	
	ChunkedBufferStream(byte[] iv, byte[] key, int keyType, int keyLen, long writeOffset, int chunkSize, int rounds) throws CryptoException
	{
		super(key, 64, 64, keyType, keyLen, 64);
		this.cipher = new CipherCore();
		this.cipher.init(iv, key, writeOffset, chunkSize, rounds);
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
