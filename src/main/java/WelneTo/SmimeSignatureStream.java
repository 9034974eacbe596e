/*
 * Streams a signed multipart body: a boundary line, the source's bytes, then a part holding a CMS
 * SignedData signature, and a closing boundary. The read methods call fillBuffer whenever the
 * buffer runs dry, and fillBuffer is a state machine moving 0 to 1 to 3 to 4; with streaming on,
 * it jumps from 5 to 4 and emits only the signature bytes. The signature is built only after the
 * source has been read to its end, since getDigest is called at that point. The static helpers
 * build the SignedData: buildSignedData picks the digest algorithm, adds one SignerInfo per
 * certificate from buildSignerInfo, optionally adds the certificates with their chains, and
 * encodes the wrapping ContentInfo.
 */
package WelneTo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SmimeSignatureStream extends InputStream
{
	/**
	 * Supplies the signed bytes, their digest and, when kept, their content; close is forwarded to
	 * it.
	 */
	private DataSource source = null;
	private int hashAlgorithm = 0;
	private boolean binaryContent;
	private boolean includeAttributes;
	private boolean includeCertificates;
	private boolean includeContent = false;
	private boolean includeChain = true;
	private boolean usePss = false;
	private int signerIdType = 0;
	/**
	 * Any value other than this default raises the SignedData version from 1 to 3.
	 */
	private String contentTypeOid = "1.2.840.113549.1.7.1";
	private boolean streaming = false;
	private int bufferLength = 0;
	private byte[] buffer = null;
	private int bufferPosition = 0;
	/**
	 * Stored with the leading "--" the constructor adds; the closing line appends another "--".
	 */
	private String boundary = "";
	/**
	 * 0 emits the boundary, 1 the data, 3 the signature part, 5 the bare signature in streaming
	 * mode; 4 and any other value produce nothing, which ends the stream.
	 */
	private int state = 0;
	private Vector certificates = new Vector();
	private String smimeCapabilities = "";
	private ProgressLog logger = null;

	SmimeSignatureStream(DataSource source, String boundary, boolean binaryContent,
			boolean includeAttributes, boolean includeCertificates,
			boolean includeChain, int hashAlgorithm, Vector certificates,
			boolean includeContent, boolean usePss, int signerIdType)
	{
		super();

		this.source = source;
		this.boundary = "--" + boundary;
		this.binaryContent = binaryContent;
		this.includeAttributes = includeAttributes;
		this.includeCertificates = includeCertificates;
		this.includeChain = includeChain;
		this.hashAlgorithm = hashAlgorithm;
		this.certificates = certificates;
		this.includeContent = includeContent;
		// The source is told up front whether to keep what it reads, so signData can embed it
		// through getContent.
		this.source.keepContent(includeContent);
		this.usePss = usePss;
		this.signerIdType = signerIdType;
	}

	/**
	 * Overwrites the state, so call it before the first read; calling it later restarts at the
	 * boundary or the signature.
	 */
	public void setStreaming(boolean value)
	{
		this.streaming = value;

		if (this.streaming)
			this.state = 5;
		else
			this.state = 0;
	}

	public void setContentTypeOid(String value)
	{
		this.contentTypeOid = value;
	}

	public void setSmimeCapabilities(String value)
	{
		this.smimeCapabilities = value;
	}

	@Override
	public int read() throws IOException
	{
		// An empty refill, which happens once the state reaches 4, signals end of stream.
		if (this.bufferPosition >= this.bufferLength)
		{
			this.fillBuffer();

			if (this.bufferLength == 0)
				return -1;
		}

		return buffer[this.bufferPosition++] & 0xff;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return this.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int result = 0;

		// Keeps refilling, so one call can span parts: with len 10 and 4 bytes buffered, it copies
		// 4, refills, then copies 6.
		while (result < len)
		{
			if (this.bufferPosition >= this.bufferLength)
				this.fillBuffer();

			if (this.bufferLength <= 0)
				break;

			int count = Math.min(len - result, this.bufferLength
					- this.bufferPosition);

			System.arraycopy(buffer, this.bufferPosition, b, off + result,
					count);
			result += count;
			this.bufferPosition += count;
		}

		// End of stream
		if (result == 0 && len > 0)
			return -1;

		return result;
	}

	@Override
	public int available() throws IOException
	{
		// Buffered bytes not yet read, plus what the source reports, clamped at zero.
		int n = this.bufferLength - this.bufferPosition + this.source.available();
		return n > 0 ? n : 0;
	}

	@Override
	public void close() throws IOException
	{
		this.source.close();
	}

	private void fillBuffer() throws IOException
	{
		// Resetting first means a state that produces nothing leaves a length of zero, which the
		// readers treat as the end.
		this.bufferPosition = 0;
		this.bufferLength = 0;

		switch (this.state)
		{
			case 0:
				// Boundary
				this.buffer = ByteUtil.toBytes(this.boundary + "\r\n");
				this.bufferLength = buffer.length;
				this.state = 1;
				break;

			case 1:
				// Data
				this.buffer = new byte[65536];
				// Reads up to 65536 bytes of data per refill.
				this.bufferLength = this.source.read(buffer);

				// A read of zero or less falls through into the signature part in the same call.
				if (this.bufferLength > 0)
					break;

				this.state = 3;
				// No more data: continue with the signature part

			case 3:
				// Signature part
				ByteBuilder pkcsBuffer = new ByteBuilder();
				pkcsBuffer.append(Constants.LINE_END);
				pkcsBuffer.append(this.boundary);
				pkcsBuffer.append(Constants.LINE_END);
				pkcsBuffer
						.append("Content-Type: application/pkcs7-signature; "
								+ " \t" + "name=\"smime.p7s\"" + "\r\n");
				pkcsBuffer
						.append("Content-Disposition: attachment; filename=\"smime.p7s\""
								+ "\r\n");

				if (this.binaryContent)
					pkcsBuffer
							.append("Content-Transfer-Encoding: binary" + "\r\n\r\n");
				else
					pkcsBuffer.append("Content-Transfer-Encoding: base64"
							+ "\r\n\r\n");

				byte[] hash = null;

				// A digest is fetched only when a hash algorithm is set.
				if (this.hashAlgorithm != 0)
					hash = this.source.getDigest();

				byte[] signature = signData(hash);

				// Binary mode writes the raw signature; otherwise it is written as Base64 text.
				pkcsBuffer
						.append(this.binaryContent ? signature : ByteUtil.encodeBase64(signature, 0,
								signature.length, true));
				pkcsBuffer.append(Constants.PART_END);
				pkcsBuffer.append(this.boundary + "--");
				pkcsBuffer.append(Constants.LINE_END);

				this.buffer = pkcsBuffer.toByteArray();
				this.bufferLength = this.buffer.length;
				// State 4 hits the default branch on the next refill, so the stream ends after
				// this part.
				this.state = 4;
				log(this.logger, 1, "Signing complete", "INFO");
				break;

			case 5:
				byte[] hashBuffer = new byte[65536];

				// Drains the source so its digest covers all of the data before signing.
				while (this.source.read(hashBuffer) > 0)
				{
					// Consume the remaining data
				}

				byte[] sigBytes = signData(this.source.getDigest());

				this.buffer = this.binaryContent ? sigBytes : ByteUtil.encodeBase64(sigBytes, 0,
						sigBytes.length, true);

				this.bufferLength = buffer.length;
				this.state = 4;

				log(this.logger, 1, "Signing complete", "INFO");
				break;

			default:
				break;
		}
	}

	/**
	 * Signs with this stream's settings, embedding the source content only when includeContent is
	 * set.
	 */
	public byte[] signData(byte[] hash) throws EncryptionException
	{
		return buildSignedData(hash, this.certificates, this.hashAlgorithm,
				this.includeAttributes, this.includeCertificates, this.includeChain,
				this.includeContent, this.usePss, this.signerIdType,
				this.contentTypeOid, this.logger, this.smimeCapabilities, null,
				null, this.includeContent ? this.source.getContent() : null);
	}

	public static byte[] buildSignedData(byte[] messageDigest,
			Vector certificates, int hashAlgorithm, boolean includeAttributes,
			boolean includeCertificates, boolean includeChain,
			boolean includeContent, boolean usePss,
			int signerIdType, String contentTypeOid, ProgressLog logger,
			String smimeCapabilities, AttributeTable signedAttributes,
			AttributeTable unsignedAttributes, byte[] content) throws EncryptionException
	{
		try
		{
			AlgorithmIdentifier digestAlgorithm = createDigestAlgorithm(hashAlgorithm);

			SignedData signedData = new SignedData();
			// Version 3 is used when signers are identified by subject key identifier or the
			// content type is not the default; otherwise version 1.
			signedData.version.value = (signerIdType == 1 || !"1.2.840.113549.1.7.1".equals(contentTypeOid)) ? 3 : 1;
			signedData.digestAlgorithms.add(digestAlgorithm);

			String digestName = KeyAlgorithms.toAlgorithmName(digestAlgorithm.algorithm.value);
			log(logger, 1, "Using signature hash algorithm: "
					+ digestAlgorithm.algorithm.value + " (" + digestName + ")", "SIGN");

			signedData.contentInfo.contentType.value = contentTypeOid;

			// Without content, a placeholder is set and marked absent, so the encoding carries no
			// content.
			signedData.contentInfo.content.inner = (content != null ? new OctetString(content) : new AlgorithmParams());
			signedData.contentInfo.content.setPresent(content != null);
			signedData.certificates.setPresent(includeCertificates);

			CertificateSet certificateSet = new CertificateSet();

			// Each certificate adds its own SignerInfo, all signing the same message digest.
			for (int index = 0; index < certificates.size(); index++)
			{
				CertHolder certificate = (CertHolder) certificates.get(index);
				log(logger, 1, "Signing with certificate \""
						+ KeyAlgorithms.formatName(certificate.getIssuer()) + "\"", "SIGN");

				RsaRecipient iss = buildIssuerSerial(certificate);
				SignerInfo signerInfo = buildSignerInfo(messageDigest,
						digestAlgorithm, includeAttributes, iss, certificate,
						includeContent, usePss, signerIdType,
						smimeCapabilities, signedAttributes, unsignedAttributes, contentTypeOid);
				signedData.signerInfos.add(signerInfo);

				if (includeCertificates)
					addCertificates(certificateSet, certificate, iss,
							includeChain);
			}

			// The certificate set is attached only when certificates are included.
			if (includeCertificates)
				signedData.certificates = certificateSet;

			AsnTrace.dump(logger, signedData, "SIGN");
			AsnTrace.dump(logger, signedData.signerInfos, "SIGN");

			ContentInfo root = new ContentInfo();
			root.contentType.value = "1.2.840.113549.1.7.2";
			root.content.inner = signedData;

			return root.encode();
		} catch (Exception ex)
		{
			// EncryptionExceptions pass through unchanged; any other failure, such as a bad
			// capability number, is wrapped with code 10220.
			if (ex instanceof EncryptionException)
				throw (EncryptionException) ex;

			throw new EncryptionException(ex, 10220,
					"Unable to prepare signature: "
							+ EncryptionException.describe(ex));
		}
	}

	public static SignerInfo buildSignerInfo(byte[] messageDigest,
			AlgorithmIdentifier digestAlgorithm, boolean includeAttributes,
			RsaRecipient issuerSerial, CertHolder certificate,
			boolean includeContent, boolean usePss, int signerIdType,
			String smimeCapabilities, AttributeTable signedAttributes,
			AttributeTable unsignedAttributes, String contentTypeOid)
	{
		SignerInfo signerInfo = new SignerInfo();

		// With caller-supplied signed attributes, content-type and message-digest entries are
		// added only if absent. What gets signed is then the digest of their encoding, not the
		// original message digest.
		if (signedAttributes != null)
		{
			if (!signedAttributes.contains("1.2.840.113549.1.9.3"))
			{
				signedAttributes.getOrCreate("1.2.840.113549.1.9.3").setObjectIdentifier(
						contentTypeOid);
				signedAttributes.rebuild();
			}

			if (!signedAttributes.contains("1.2.840.113549.1.9.4"))
			{
				signedAttributes.getOrCreate("1.2.840.113549.1.9.4").setOctetString(messageDigest);
				signedAttributes.rebuild();
			}

			// The digest is computed over the table encoded with tag 49, the DER SET tag, but it
			// is stored with tag 160 (context tag 0), as CMS requires for signed attributes.
			signedAttributes.tag = 49;
			messageDigest = computeDigest(signedAttributes.encode(),
					digestAlgorithm.algorithm.value);

			signerInfo.signedAttributeTable = new AttributeTable();
			signedAttributes.tag = 160;
			signerInfo.signedAttributeTable.add(signedAttributes);
		}

		if (unsignedAttributes != null)
		{
			signerInfo.unsignedAttributeTable = new AttributeTable();
			// Tag 161 stores unsigned attributes as context tag 1; they take no part in the signed
			// digest.
			unsignedAttributes.tag = 161;
			signerInfo.unsignedAttributeTable.add(unsignedAttributes);
		}

		// Built-in attributes are used only when requested and no caller table was given; they add
		// content type, the current signing time, the message digest and optional capabilities.
		if (includeAttributes && signedAttributes == null)
		{
			signerInfo.signedAttributes.setPresent(true);

			Attribute contentTypeAttribute = new Attribute();
			contentTypeAttribute.type.value = "1.2.840.113549.1.9.3";

			EcPoint oidValue = new EcPoint();
			oidValue.value = contentTypeOid;
			contentTypeAttribute.values.add(oidValue);

			signerInfo.signedAttributes.add(contentTypeAttribute);

			Attribute signingTimeAttribute = new Attribute();
			signingTimeAttribute.type.value = "1.2.840.113549.1.9.5";
			AttributeValues signingTime = new AttributeValues();
			signingTime.setCurrentTime();
			signingTimeAttribute.values.add(signingTime);

			signerInfo.signedAttributes.add(signingTimeAttribute);

			Attribute messageDigestAttribute = new Attribute();
			messageDigestAttribute.type.value = "1.2.840.113549.1.9.4";
			OctetString messageDigestValue = new OctetString();
			messageDigestValue.value = messageDigest;
			messageDigestAttribute.values.add(messageDigestValue);

			signerInfo.signedAttributes.add(messageDigestAttribute);

			if (!ByteUtil.isNullOrEmpty(smimeCapabilities))
			{
				// The capabilities string is comma-separated, with each entry "oid" or
				// "oid-number". For example, "a.b.c-128" gives algorithm a.b.c with integer
				// parameter 128, while "a.b.c" marks the parameters absent.
				String[] algorithms = ByteUtil.split(smimeCapabilities, ",");
				Attribute capabilitiesAttribute = new Attribute();
				capabilitiesAttribute.type.value = "1.2.840.113549.1.9.15";
				SmimeCapabilityList capabilityList = new SmimeCapabilityList();

				for (int index = 0; index < algorithms.length; index++)
				{
					String[] values = ByteUtil.split(algorithms[index], "-");
					AlgorithmIdentifier capability = new AlgorithmIdentifier();
					capability.algorithm.value = values[0];

					if (values.length > 1 && !ByteUtil.isNullOrEmpty(values[1]))
					{
						IntegerValue value = new IntegerValue();
						value.value = Integer.parseInt(values[1]);
						capability.parameters = value;
					} else
					{
						capability.parameters.setPresent(false);
					}

					capabilityList.add(capability);
				}

				capabilitiesAttribute.values.add(capabilityList);
				signerInfo.signedAttributes.add(capabilitiesAttribute);
			}

			byte[] encodedAttributes = signerInfo.signedAttributes.encode();
			// The first byte is replaced with the SET tag so the digest covers the form CMS signs,
			// while the stored attributes keep their own tag.
			encodedAttributes[0] = 49;
			messageDigest = computeDigest(encodedAttributes,
					digestAlgorithm.algorithm.value);
		}

		byte[] signature;

		try
		{
			// The signature is computed over the attribute digest when attributes are present, or
			// over the raw message digest otherwise.
			signature = CmsSigner.sign(certificate, messageDigest,
					KeyAlgorithms.toAlgorithmName(digestAlgorithm.algorithm.value), usePss,
					includeContent, 1);
		} catch (EncryptionException ex)
		{
			throw new EncryptionException(ex, 10220, "Unable to sign data");
		}

		// Type 0 identifies the signer by issuer and serial number with version 1; type 1 uses the
		// subject key identifier with version 3 and fails with code 10198 when the certificate
		// lacks one.
		if (signerIdType == 0)
		{
			signerInfo.version.value = 1;
			signerInfo.issuerAndSerialNumber.issuer = issuerSerial.info.issuer;
			signerInfo.issuerAndSerialNumber.issuer.encoded = issuerSerial.info.issuer.encoded;
			signerInfo.issuerAndSerialNumber.serialNumber = issuerSerial.info.serialNumber;
			signerInfo.issuerAndSerialNumber.serialNumber.value = issuerSerial.info.serialNumber.value;
		} else if (signerIdType == 1)
		{
			byte[] keyIdentifier = certificate.getSubjectKeyIdentifier();

			if (keyIdentifier != null && keyIdentifier.length != 0)
			{
				signerInfo.version.value = 3;
				signerInfo.subjectKeyIdentifier.value = keyIdentifier;
			} else
			{
				throw new EncryptionException(10198,
						"Certificate not contain SubjectKeyIdentifier extension");
			}
		}

		signerInfo.digestAlgorithm = digestAlgorithm;

		// Key type 3 always gets its fixed algorithm identifier, even when usePss is set; PSS
		// parameters pass the digest OID twice and -1.
		if (certificate.getKeyType() == 3)
		{
			signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.10045.2.1";
		} else if (usePss)
		{
			signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.113549.1.1.10";
			PssParams params = new PssParams(digestAlgorithm.algorithm.value,
					digestAlgorithm.algorithm.value, -1);
			signerInfo.signatureAlgorithm.parameters = params;
		} else
		{
			signerInfo.signatureAlgorithm.algorithm.value = "1.2.840.113549.1.1.1";
		}

		signerInfo.signature.value = signature;

		return signerInfo;
	}

	/**
	 * Maps hash codes to the OIDs that computeDigest resolves as 1 sha1, 2 md5, 3 sha-224, 4
	 * sha-256, 5 sha-384 and 6 sha-512; any other code, 0 included, throws code 10194.
	 */
	public static AlgorithmIdentifier createDigestAlgorithm(int algorithm)
	{
		AlgorithmIdentifier result = new AlgorithmIdentifier();

		if (algorithm == 1)
			result.algorithm.value = "1.3.14.3.2.26";
		else if (algorithm == 2)
			result.algorithm.value = "1.2.840.113549.2.5";
		else if (algorithm == 4)
			result.algorithm.value = "2.16.840.1.101.3.4.2.1";
		else if (algorithm == 5)
			result.algorithm.value = "2.16.840.1.101.3.4.2.2";
		else if (algorithm == 6)
			result.algorithm.value = "2.16.840.1.101.3.4.2.3";
		else if (algorithm == 3)
			result.algorithm.value = "2.16.840.1.101.3.4.2.4";
		else
			throw new EncryptionException(10194,
					"Unrecognized hash algorithm.");

		return result;
	}

	/**
	 * Re-parses the certificate's encoded form to reach its issuer and serial; a parse failure is
	 * reported as code 10280, naming the issuer and serial number.
	 */
	public static RsaRecipient buildIssuerSerial(CertHolder certificate)
	{
		RsaRecipient issuerSerial = new RsaRecipient();

		try
		{
			issuerSerial.encoded = certificate.getEncoded();
			issuerSerial.decode(issuerSerial.encoded);
		} catch (Exception ex)
		{
			throw new EncryptionException(10280,
					"Unable to parse certificate.(Issuer="
							+ certificate.getIssuer() + ", SerialNum="
							+ certificate.getSerialNumber() + ")");
		}

		return issuerSerial;
	}

	/**
	 * Adds the signer certificate, then, when a chain is requested and present, every chain entry
	 * from index 1 on, skipping the chain's first entry.
	 */
	public static void addCertificates(CertificateSet certificateSet,
			CertHolder certificate, RsaRecipient issuerSerial,
			boolean includeChain)
	{
		CertificateChoice certificateChoice = new CertificateChoice();
		certificateChoice.certificate = issuerSerial;
		certificateSet.add(certificateChoice);

		CertHolder[] othercerts = null;

		if (includeChain)
			othercerts = certificate.getChain();

		if (othercerts != null)
		{
			for (int index = 1; index < othercerts.length; index++)
			{
				CertificateChoice chainCertificate = new CertificateChoice();
				chainCertificate.certificate = buildIssuerSerial(othercerts[index]);
				certificateSet.add(chainCertificate);
			}
		}
	}

	/**
	 * Turns a digest OID back into an algorithm name for FipsMode; an unknown OID throws code
	 * 10220.
	 */
	private static byte[] computeDigest(byte[] data, String algorithmOid)
			throws EncryptionException
	{
		String algorithm = "";

		if (algorithmOid.equals("1.2.840.113549.2.5"))
			algorithm = "md5";
		else if (algorithmOid.equals("1.3.14.3.2.26"))
			algorithm = "sha1";
		else if (algorithmOid.equals("2.16.840.1.101.3.4.2.1"))
			algorithm = "sha-256";
		else if (algorithmOid.equals("2.16.840.1.101.3.4.2.2"))
			algorithm = "sha-384";
		else if (algorithmOid.equals("2.16.840.1.101.3.4.2.3"))
			algorithm = "sha-512";
		else if (algorithmOid.equals("2.16.840.1.101.3.4.2.4"))
			algorithm = "sha-224";
		else
			throw new EncryptionException(10220,
					"Unable to compute message digest.");

		return FipsMode.digest(algorithm, data);
	}

	/**
	 * Logs only when a logger exists, is enabled and its level is at least the message level.
	 */
	private static void log(ProgressLog logger, int level, String message,
			String category)
	{
		if (logger != null && logger.getLevel() >= level && logger.isEnabled())
			logger.log(level, message, category);
	}
}
