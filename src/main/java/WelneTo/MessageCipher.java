/*
 * Declares what a message cipher offers: taking algorithm parameters and a key size, wrapping a
 * content key, encrypting and verifying data a block at a time, and building recipient and
 * envelope encodings for a recipient certificate.
 */
package WelneTo;

public interface MessageCipher {

   public void setParameters(final AlgorithmId algID) throws CryptoException;

   public void reset();

   public AlgorithmId getParameters();

   public abstract void setKeySize(final int keySize);

   public byte[] wrapKey(final byte[] contentKey) throws CryptoException;

   public boolean verifySignature(byte[] data, byte[] signature) throws CryptoException;

   /**
    * Both block methods take the prior encrypted block and a flag for the final block, so blocks
    * are handled one by one in sequence.
    */
   public byte[] encryptBlock(byte[] data, boolean lastBlock, byte[] priorEncryptedBlock) throws CryptoException;

   public boolean verifyBlock(byte[] data, byte[] signature, boolean lastBlock, byte[] priorEncryptedBlock) throws CryptoException;

   public byte[] buildRecipient(final AlgorithmId algID, final int keySize, final byte[] contentKey, final byte[] oaepParams, final byte[] recipientCert) throws CryptoException;

   public byte[] buildEnvelope(final AlgorithmId algID, final String digestHexValue, final byte[] contentKey, final byte[] oaepParams, final byte[] recipientCert,
      final byte[] recipient, final byte[] recipientInfo) throws CryptoException;

}
