package WelneTo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Streams a PKCS #7 enveloped message around the plaintext read from plain. It emits the header,
 * then the ciphertext as a series of OCTET STRING segments, then the trailer. Everything except
 * the ciphertext is encoded up front in the constructor.
 */
public class EncryptingInputStream extends InputStream
{
	private StreamCipher cipher = null;

	private InputStream plain = null;

	private byte[] buffer = null;

	/**
	 * Holds plaintext back from the last update. Once content is read it keeps 1 to block-size
	 * bytes, so doFinal always has input.
	 */
	private byte[] nextBlock = new byte[0];

	/**
	 * buffer[nextByte..numBytes) is output not yet handed to the reader.
	 */
	private int nextByte = 0;

	private int numBytes = 0;

	/**
	 * Leading portion of the PKCS#7 message, before the ciphertext.
	 */
	private byte[] contentInfo = null;

	/**
	 * Trailing portion of the PKCS#7 message, after the ciphertext.
	 */
	private byte[] trailer = null;

	/**
	 * 0 = header next, 1 = content, 2 = trailer next, 3 = finished. Only fillBuffer advances it.
	 */
	private int state = 0;

	private String prefix = "";

	/**
	 * If True, use AEAD ciphers, otherwise use legacy non-AEAD ciphers. 
	 */
	private boolean authenticatedContent = false;

	private ProgressLog tracer = null;

	private static void trace(ProgressLog tracer, int level, String message,
			String operation)
	{
		if (tracer != null && tracer.getLevel() >= level && tracer.isEnabled())
		{
			tracer.log(level, message, operation);
		}
	}

	/**
	 * Creates an EncryptingInputStream that produces an enveloped ciphertext
	 * stream
	 * 
	 * @param certs
	 *            The certificates of the recipients.
	 */
	EncryptingInputStream(InputStream plain, String prefix, Vector certs,
			int numCerts, String symAlgOID, int keySize,
			boolean doOAEP, String oaepDigest, String oaepMGFDigest, String oaepParamsHex,
			int recipIdType, ProgressLog tracer)
	{
		this.plain = plain;
		this.prefix = prefix;

		this.tracer = tracer;

		// These three OIDs select AES-GCM in the cipher choice below. Every other OID takes the
		// non-AEAD path.
		this.authenticatedContent = (ByteUtil.equalsText(symAlgOID,
				"2.16.840.1.101.3.4.1.6")
				|| ByteUtil.equalsText(symAlgOID,
						"2.16.840.1.101.3.4.1.26")
				|| ByteUtil.equalsText(symAlgOID, "2.16.840.1.101.3.4.1.46"));

		CertHolder cert;
		RsaRecipient[] recipients = new RsaRecipient[numCerts];
		PublicKeyInfo[] pubKeys = new PublicKeyInfo[numCerts];
		// Only the first numCerts entries of certs are used. A null entry fails and reports its
		// 1-based position.
		for (int i = 0; i < numCerts; i++)
		{
			cert = (CertHolder) certs.get(i);
			
			if (cert == null)
			{
				throw new EncryptionException(10202,
						"Certificate " + (i + 1) + " was null.");
			}
			
			recipients[i] = new RsaRecipient();
			recipients[i].decode(cert.getEncoded());

			if (recipients[i].info.subjectPublicKey.algorithm.algorithm.value
					.equalsIgnoreCase("1.2.840.10040.4.1"))
			{
				throw new EncryptionException(10199,
						"The encryption certificate is a DSA certificate and cannot be used "
								+ "for encryption. Please specify an RSA certificate.");
			}
			pubKeys[i] = recipients[i].info.subjectPublicKey.publicKey;
		}

		// OIDs under 2.16.840.1.101.3.4.1 get a 16-byte IV and all others get 8 bytes. The AEAD
		// case overrides this with a 12-byte nonce.
		int ivSize = (symAlgOID.startsWith("2.16.840.1.101.3.4.1") ? 16 : 8);

		if (authenticatedContent)
			ivSize = 12; 

		byte[] iv = new byte[ivSize];	  	
		byte[][] encContentKeys = new byte[numCerts][];

		/*
		 * Generate a random content-encryption key.
		 */
		if (symAlgOID.equals("1.2.840.113549.3.7"))
			keySize = 192;
		else if (symAlgOID.equals("1.3.14.3.2.7"))
			keySize = 64;
		else if (symAlgOID.equals("1.2.840.113549.3.4"))
			keySize = 128;

		// For 3DES, DES and RC4 the size was fixed above and the keySize argument is ignored.
		// Sizes are in bits, so 256 gives a 32-byte key.
		if (keySize % 8 != 0)
		{
			throw new EncryptionException(10194,
					"Illegal encryption key size.");
		}
		byte[] contentKey = new byte[keySize / 8];

		ByteAccumulator rand = new ByteAccumulator();
		rand.nextBytes(iv);
		rand.nextBytes(contentKey);

		// Shared by all recipients: once parsed from hex, the OAEP params are reused for every
		// later recipient and written into each RecipientInfo.
		byte[] params = Constants.DEFAULT_OAEP_PARAMS;
		
		/*
		 * Wrap the key with the encryption certificates.
		 */
		for (int i = 0; i < numCerts; i++)
		{
			Object key = null;
			
			if (KeyAlgorithms.getKeyType(
					recipients[i].info.subjectPublicKey).equals("ECC"))
			{
				AlgorithmId algId = new AlgorithmId();

				algId.setCurve(
					((EcPoint)recipients[i].info.subjectPublicKey.algorithm.parameters).value);
				algId.setPublicKey(pubKeys[i].value);
				
				key = algId;
			}
			else
			{
				KeyParams keyParam = new KeyParams();
				keyParam.modulus = ((PublicKeyPair) pubKeys[i]).modulus.value;
				keyParam.exponent = ((PublicKeyPair) pubKeys[i]).exponent.value;
				
				key = keyParam;			
			}
			
			try
			{
				if (doOAEP)
				{
					if (!ByteUtil.isEmpty(oaepParamsHex))
					{
						trace(tracer, 2, "OAEPParams: " + oaepParamsHex, "ENCRYPT");
						params = java.util.HexFormat.of().parseHex(oaepParamsHex);
					}
				}
				
				// An empty digest defaults to sha1, and an empty MGF digest defaults to the OAEP
				// digest. These values also feed the OIDs written below.
				if (ByteUtil.isEmpty(oaepDigest))
				{
					oaepDigest = "sha1";
				}
				
				if (ByteUtil.isEmpty(oaepMGFDigest))
				{
					oaepMGFDigest = oaepDigest;
				}
				
				encContentKeys[i] = CipherUtil.wrapKey(key, contentKey, doOAEP,
						params, oaepDigest, oaepMGFDigest);
			}
			catch (CryptoException cce)
			{
				throw new EncryptionException(cce, 10220,
						"Unable to encrypt data");
			}
		}

		/*
		 * Build the PKCS #7 message.
		 */
		ContentInfo ci = new ContentInfo();
		ci.contentType.value = (authenticatedContent ? "1.2.840.113549.1.9.16.1.23"
				: "1.2.840.113549.1.7.3");

		EnvelopedData ed = (authenticatedContent ? new AuthEnvelopedData()
				: new EnvelopedData());
		// Version 2 is used only for subject-key-identifier recipients without AEAD; otherwise the
		// version is 0.
		ed.version.value = (recipIdType != 0 && !authenticatedContent) ? 2 : 0;

		for (int i = 0; i < numCerts; i++)
		{
			trace(tracer, 1, "Encrypting with certificate: \""
					+ KeyAlgorithms
							.formatName((((CertHolder) certs.get(i)).getSubject())) + "\"",
					"ENCRYPT");
			RecipientInfo ri = new RecipientInfo();
			ri.encryptedKey.value = encContentKeys[i];

			// recipIdType 0 identifies the recipient by issuer and serial number. Any other value
			// uses the subject key identifier.
			if (recipIdType == 0)
			{
				ri.version.value = 0;
				ri.issuerAndSerial.issuer = recipients[i].info.issuer;
				ri.issuerAndSerial.issuer.encoded = recipients[i].info.issuer.encoded;
				ri.issuerAndSerial.serialNumber = recipients[i].info.serialNumber;
				ri.issuerAndSerial.serialNumber.encoded = recipients[i].info.serialNumber.value;
			}
			else
			{
				ri.version.value = 2;
				ri.subjectKeyId.value = ((CertHolder) certs.get(i)).getSubjectKeyIdentifier();
			}

			ri.keyEncryptionAlgorithm.algorithm.value = (doOAEP ? "1.2.840.113549.1.1.7" : "1.2.840.113549.1.1.1");
			ri.keyEncryptionAlgorithm.parameters = new AlgorithmParams();
			if (doOAEP)
			{
				RecipientParams encryptionParams = new RecipientParams();
				encryptionParams.hashAlgorithm = new AlgorithmIdentifier();
				encryptionParams.hashAlgorithm.algorithm.value = KeyAlgorithms.toOid(oaepDigest);
				
				encryptionParams.maskGenAlgorithm = new DigestParams();
				if (ByteUtil.isEmpty(oaepMGFDigest))
				{
					oaepMGFDigest = oaepDigest;
				}
				encryptionParams.maskGenAlgorithm.digest.algorithm.value = KeyAlgorithms.toOid(oaepMGFDigest);
				
				encryptionParams.pSourceAlgorithm = new AlgorithmIdentifier();
				encryptionParams.pSourceAlgorithm.algorithm.value = "1.2.840.113549.1.1.9";
				OctetString encoded = new OctetString();
				
				encoded.value = params;
				encryptionParams.pSourceAlgorithm.parameters = encoded;
				
				ri.keyEncryptionAlgorithm.parameters = encryptionParams;
			}
			ed.recipientInfos.add(ri);
		}

		ed.encryptedContentInfo.contentType.value = "1.2.840.113549.1.7.1";
		ed.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.value = symAlgOID;

		PublicKeyInfo algParams = null;

		/*
		 * If RC2 is being used set the number of keyBits.
		 */
		if (symAlgOID.equals("1.2.840.113549.3.2"))
		{
			algParams = new Rc2Params();
			((Rc2Params) algParams).iv.value = iv;
			((Rc2Params) algParams).setKeyBits(keySize);
		}
		else if (authenticatedContent)
		{
			algParams = new GcmParams();
			((GcmParams)algParams).nonce.value = iv;
			((GcmParams)algParams).icvLength.value = 16;
		}
		else
		{
			algParams = new OctetString(iv);
		}
		// RC4 carries no algorithm parameters. All other ciphers carry the RC2 params, the GCM
		// nonce or the IV built above.
		if (symAlgOID.equals("1.2.840.113549.3.4"))
		{
			ed.encryptedContentInfo.contentEncryptionAlgorithm.parameters.setPresent(false);
		}
		else
		{
			ed.encryptedContentInfo.contentEncryptionAlgorithm.parameters = algParams;
		}

		if (authenticatedContent)
		{
			AuthEnvelopedData aed = (AuthEnvelopedData)ed;
			aed.authAttributes.setPresent(true);
			
			Attribute attr = new Attribute();
			attr.type.value = "1.2.840.113549.1.9.3";
			EcPoint payloadType = new EcPoint();
			payloadType.value = "1.2.840.113549.1.7.1";
			attr.values.add(payloadType);
			aed.authAttributes.add(attr);
			
			attr = new Attribute();
			attr.type.value = "1.2.840.113549.1.9.5";
			AttributeValues sigTime = new AttributeValues();
			sigTime.setCurrentTime();
			attr.values.add(sigTime);
			aed.authAttributes.add(attr);
			
			// Placeholder MAC of 16 zero bytes. fillBuffer later finds it in the trailer and
			// overwrites it with the real tag, so it must stay as long as the 128-bit tag set
			// below.
			aed.mac.value = new byte[16];
		}
		
		ci.content.inner = ed;

		AsnTrace.dump(tracer, ed, "ENCRYPT");
		
		EncodedData data = ci.encodeStream();
		// contentOffset splits the encoding. Bytes before it go out first, the ciphertext is
		// streamed in between, and the rest, including any MAC placeholder, goes out last.
		this.contentInfo = ByteUtil.slice(data.bytes, 0,
				data.contentOffset);
		this.trailer = ByteUtil.slice(data.bytes, data.contentOffset,
				data.bytes.length - data.contentOffset);
		// In FIPS mode only AES, AES-GCM and, where allowed, 3DES are accepted
		if (Constants.FIPS_MODE
				&& (!symAlgOID.equals("2.16.840.1.101.3.4.1.2")
						&& !symAlgOID.equals("2.16.840.1.101.3.4.1.22")
						&& !symAlgOID.equals("2.16.840.1.101.3.4.1.42") 
						&& !authenticatedContent
						&& (!symAlgOID.equals("1.2.840.113549.3.7") || !FipsMode.isTripleDesAllowed())))
		{
			throw new EncryptionException(10194,
					"FIPS unsupported encryption algorithm \"" + symAlgOID + "\".");
		}

		// Initialize the encryption algorithm
		try
		{
			BlockCipher blkCipher = null;
			if (symAlgOID.equals("1.2.840.113549.3.7"))
			{
				// 3DES
				blkCipher = CipherUtil.getCipher("3des");
			}
			else if (symAlgOID.equals("1.2.840.113549.3.2"))
			{
				// RC2
				blkCipher = CipherUtil.getCipher("rc2");
			}
			else if (symAlgOID.equals("1.3.14.3.2.7"))
			{
				// DES
				blkCipher = CipherUtil.getCipher("des");
			}
			else if (symAlgOID.equals("1.2.840.113549.3.4"))
			{
				// RC4
				blkCipher = CipherUtil.getCipher("rc4");
			}
			else if (symAlgOID.equals("2.16.840.1.101.3.4.1.2") 
					|| symAlgOID.equals("2.16.840.1.101.3.4.1.22") 
					|| symAlgOID.equals("2.16.840.1.101.3.4.1.42"))
			{
				// AES
				blkCipher = CipherUtil.getCipher("aes");
			}
			else if (authenticatedContent)
			{
				// AES-GCM
				blkCipher = CipherUtil.getCipher("aes-gcm");
			}

			if (blkCipher == null)
			{
				throw new EncryptionException(10194,
						"Unsupported encryption algorithm \"" + symAlgOID + "\".");
			}

			trace(tracer, 1, "Using encryption algorithm: \""
					+ KeyAlgorithms.getName(symAlgOID) + "\"", "ENCRYPT");

			if (authenticatedContent)
			{
				// The AAD must come from the same encoding already placed in the message, or the
				// tag will not verify.
				byte[] aad = ((AuthEnvelopedData)ed).authAttributes.encode();
				// the AAD uses the SET OF tag instead of the implicit [1] tag
				if (aad[0] == (byte) 0xA1)
				{
					aad[0] = (byte) 0x31;
				}
				
				CipherUtil.setMode(blkCipher, 1);
				((AeadCipher) blkCipher).setTagLength(128); // set TagLen = 128
				cipher = ((AeadCipher) blkCipher).initAead(contentKey, iv, aad);
			}
			else
			{
				CipherUtil.setMode(blkCipher, 2);
				cipher = blkCipher.init(contentKey, iv);
			}
		}
		catch (CryptoException cce)
		{
			throw new EncryptionException(10220,
					"Unable to encrypt data");
		}
	} // EncryptingInputStream(InputStream, Vector)

	/**
	 * Returns the next byte in the enveloped input stream.
	 * 
	 * @return The next byte in the enveloped input stream.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException
	{
		// A content step can hold all input back and emit nothing, so fill repeatedly until there
		// is output or state 3 is reached.
		if (nextByte >= numBytes)
		{
			// a fill may hold back all input for the next block, so fill until there is output or the end
			do
			{
				fillBuffer();
			}
			while (numBytes <= 0 && state < 3);

			// In state 3, fillBuffer leaves numBytes at 0, which marks end of stream.
			if (numBytes <= 0)
			{ // EOF Check
				return -1;
			}
		}

		return buffer[nextByte++] & 0xff;
	} // read()

	/**
	 * Reads some number of bytes from the enveloped input stream and stores
	 * them into the buffer array b.
	 * 
	 * @return The total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	} // read(byte[])

	/**
	 * Reads some number of bytes from the enveloped input stream and stores
	 * them into the buffer array b.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param offset
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return The total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int read(byte b[], int offset, int len) throws IOException
	{
		int count = 0;

		// Keeps filling until len bytes are copied or the stream ends, so one call can span
		// several segments.
		while (count < len)
		{
			if (nextByte >= numBytes)
			{
				do
				{
					fillBuffer();
				}
				while (numBytes <= 0 && state < 3);
			}

			// EOF Check
			if (numBytes <= 0)
				break;

			int toCopy = Math.min(len - count, numBytes - nextByte);
			System.arraycopy(buffer, nextByte, b, offset + count, toCopy);
			count += toCopy;
			nextByte += toCopy;
		}

		// Returns -1 only when nothing was copied and bytes were requested; len 0 returns 0.
		return (count == 0 && len > 0) ? -1 : count;
	} // read(byte[], int, int)

	/**
	 * Returns the number of bytes currently available in this stream.
	 * 
	 * @return The number of bytes currently available in this stream.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public int available() throws IOException
	{
		// An estimate only: pending output plus unread plaintext, which is not the ciphertext
		// size.
		int available = numBytes - nextByte + plain.available();

		return (available > 0) ? available : 0;
	} // available()

	/**
	 * Close the stream.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	@Override
	public void close() throws IOException
	{
		plain.close();
	} // close()

	private void fillBuffer() throws IOException 
	{
		/*
		 * We will be writing to the buffer, so reset the read state.
		 */
		nextByte = 0;
		numBytes = 0;

		switch (state)
		{
			case 0 :

				buffer = ByteUtil.copy(contentInfo);
				numBytes = buffer.length;

				/*
				 * Write the prefix to the encrypted stream.
				 */
				state = 1;
				if (prefix.length() > 0)
				{
					// The prefix becomes the first held-back bytes, so it is encrypted ahead of
					// the plaintext.
					nextBlock = ByteUtil.toBytes(prefix);
				}
				break;

			case 1 :
				/*
				 * Write out the encrypted content.
				 */

				byte[] buf = new byte[65536];

				System.arraycopy(nextBlock, 0, buf, 0, nextBlock.length);
				/*
				 * Read a buffer of plaintext and encrypt it.
				 */
				int bytesRead = plain.read(buf, nextBlock.length,
						buf.length - nextBlock.length);

				// A read of 0 bytes is handled like end of input and finalizes the cipher.
				if (bytesRead > 0)
				{
					bytesRead += nextBlock.length;
					// Holds back the remainder, or a whole block when the input divides evenly.
					// With block 16, 116 bytes encrypts 112 and keeps 4, and 128 bytes encrypts
					// 112 and keeps 16.
					int toConsume = bytesRead % cipher.getBlockSize();

					if (toConsume == 0)
					{
						toConsume = cipher.getBlockSize();
					}

					numBytes = bytesRead - toConsume;

					nextBlock = ByteUtil.slice(buf, numBytes, toConsume);

					// Nothing to emit, so read() calls fillBuffer again in the same state.
					if (numBytes == 0)
					{
						// All bytes were saved in 'nextBlock', we can't
						// process the buffer
						break;
					}

					/*
					 * Encrypt
					 */
					byte[] enc = new byte[numBytes];

					try
					{
						numBytes = cipher.update(buf, 0, numBytes, enc,
								0);
					}
					catch (Exception ce)
					{
						throw new EncryptionException(
								10220,
								"Unknown crypto error: " + EncryptionException.describe(ce));
					}

					/*
					 * Write the octet string tag, the length, and the
					 * ciphertext.
					 */
					buffer = new byte[numBytes + 6];

					// The 6 extra bytes cover the tag plus up to 5 length bytes. The count
					// returned by update sizes the segment.
					int index = writeLength(buffer, numBytes);

					System.arraycopy(enc, 0, buffer, index, numBytes);
					numBytes += index;
				}
				else
				{
					try
					{
						// The held-back bytes always reach doFinal, so the last block is produced
						// here.
						byte[] enc = cipher.doFinal(nextBlock, 0, nextBlock.length);

						int index = 0;

						/*
						 * Write the octet string tag, the length, and the
						 * ciphertext.
						 */
						buffer = new byte[enc.length + 6];
						index = writeLength(buffer, enc.length);
						System.arraycopy(enc, 0, buffer, index, enc.length);
						numBytes = index + enc.length;
					}
					catch (Exception ce)
					{
						throw new EncryptionException(
								10192,
								"Could not decode message.");
					}

					state = 2;
				}
				break;

			case 2 :

				/*
				 * Write the rest of the content enc. stream.
				 */
				if (cipher instanceof KeyWrapper)
				{
					// Only the AEAD cipher yields a tag, and only after doFinal in state 1.
					byte[] tag = ((KeyWrapper) cipher).getTag();

					// Find the zeroed 16-byte octet string reserved for the
					// authentication tag and fill it in.
					byte[] emptyTag = {4, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
							0, 0, 0, 0};
					int offset = ArrayUtil.indexOf(trailer, emptyTag);

					// The +2 skips the placeholder's tag and length bytes; trailer is changed in
					// place.
					System.arraycopy(tag, 0, trailer, offset + 2, tag.length);
				}

				buffer = ByteUtil.copy(trailer);
				numBytes = buffer.length;
				state = 3;

				trace(tracer, 1, "Encryption complete", "INFO");
				break;

			default :
				break;
		} // switch(state)
	}

	private static int writeLength(byte[] buffer, int len)
	{
		int pos = 0;
		buffer[pos++] = (byte) 0x04;

		// Short form is used up to 127. Longer lengths use the fewest big-endian bytes, so 300
		// gives 04 82 01 2C.
		if (len < 128)
		{
			buffer[pos++] = (byte) len;
		}
		else
		{
			int lenBytes = 0;
			for (int i = 0; i < 4; i++)
			{
				if ((len >>> (i * 8)) != 0)
				{
					lenBytes = i + 1;
				}
			}

			buffer[pos++] = (byte) (0x80 | lenBytes);
			for (int i = lenBytes; i > 0; i--)
			{
				buffer[pos++] = (byte) ((len >>> ((i - 1) * 8)) & 0xFF);
			}
		}
		// Header size is 2 to 6 bytes; the caller copies the data after it.
		return pos;
	}
}
