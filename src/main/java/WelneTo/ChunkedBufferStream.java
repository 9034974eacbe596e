package WelneTo;

class ChunkedBufferStream extends BlockStreamBase
{
	private ChunkCipher cipher;
	
	ChunkedBufferStream(byte[] iv, byte[] key, int keyType, int keyLen, long writeOffset, int chunkSize, int rounds) throws CryptoException
	{
		super(key, 64, 64, keyType, keyLen, 64);
		this.cipher = new ChunkCipher();
		this.cipher.init(iv, key, writeOffset, chunkSize, rounds);
		this.lastBlock = true;
		this.padding = true;
		this.autoFlush = true;
	}
	
	@Override
	protected void flushBuffer() throws Exception
	{
		cipher.process(buffer);
	}
}
