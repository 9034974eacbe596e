package WelneTo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Named properties of a crypto component, and the S/MIME streams made with them. */
class CryptoHandlerBase {
	private final Map<String, String> values = new HashMap<>();
	private String localFile = "";

	CryptoHandlerBase(Object properties, Object prefix) {
	}

	protected String resolveCryptoProperty(PropertyRequest property) throws EncryptionException {
		String key = property.getName().toLowerCase();
		if (property.isRead())
			return values.getOrDefault(key, "");
		values.put(key, property.getValue());
		return "";
	}

	public String getProperty(String name) {
		return resolveCryptoProperty(PropertyRequest.read(name));
	}

	public void setProperty(String name, String value) {
		resolveCryptoProperty(PropertyRequest.write(name, value));
	}

	String getLocalFile() {
		return localFile;
	}

	void setLocalFile(String file) {
		localFile = file;
	}

	/** Encrypts for the certificates, with OAEP and its digests and label as the properties say. */
	EncryptingInputStream encrypt(InputStream plain, String prefix, Vector<CertHolder> certs, String algorithmOid,
			int keySize, int recipientIdType) {
		return new EncryptingInputStream(plain, prefix, certs, certs.size(), algorithmOid, keySize,
				Boolean.parseBoolean(getProperty("UseOAEP")), getProperty("OAEPRSAHashAlgorithm"),
				getProperty("OAEPMGF1HashAlgorithm"), getProperty("OAEPParams"), recipientIdType, null);
	}

	/** A multipart/signed body (with attributes and certificates), PSS as the UsePSS property says. */
	SmimeSignatureStream sign(DataSource source, String boundary, Vector<CertHolder> certs, int hashAlgorithm,
			boolean includeContent, int signerIdType) {
		return new SmimeSignatureStream(source, boundary, false, true, true, true, hashAlgorithm, certs,
				includeContent, Boolean.parseBoolean(getProperty("UsePSS")), signerIdType);
	}
}
