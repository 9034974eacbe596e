/*
 * Maps digest names and OIDs to each other and to JDK algorithm names through one table, names
 * cipher OIDs through another, and tells a public key's kind from its algorithm OID.
 */
package WelneTo;

import javax.security.auth.x500.X500Principal;

/** Names and OIDs of the digests and content ciphers, and the kinds of public keys. */
final class KeyAlgorithms {
	/** name, OID, JDK name. */
	private static final String[][] DIGESTS = {{"md5", "1.2.840.113549.2.5", "MD5"},
			{"sha1", "1.3.14.3.2.26", "SHA-1"}, {"sha224", "2.16.840.1.101.3.4.2.4", "SHA-224"},
			{"sha256", "2.16.840.1.101.3.4.2.1", "SHA-256"}, {"sha384", "2.16.840.1.101.3.4.2.2", "SHA-384"},
			{"sha512", "2.16.840.1.101.3.4.2.3", "SHA-512"}};

	private static final String[][] CIPHERS = {{"1.2.840.113549.3.7", "3DES-CBC"}, {"1.2.840.113549.3.2", "RC2-CBC"},
			{"1.3.14.3.2.7", "DES-CBC"}, {"1.2.840.113549.3.4", "RC4"}, {"2.16.840.1.101.3.4.1.2", "AES-128-CBC"},
			{"2.16.840.1.101.3.4.1.22", "AES-192-CBC"}, {"2.16.840.1.101.3.4.1.42", "AES-256-CBC"},
			{"2.16.840.1.101.3.4.1.6", "AES-128-GCM"}, {"2.16.840.1.101.3.4.1.26", "AES-192-GCM"},
			{"2.16.840.1.101.3.4.1.46", "AES-256-GCM"}};

	private KeyAlgorithms() {
	}

	/** A digest by name (sha256, SHA-256...) or by OID. */
	private static String[] digest(String nameOrOid) {
		// Names are matched lower-cased without hyphens, so SHA-256 becomes sha256; OIDs are
		// compared exactly as given.
		String key = nameOrOid.toLowerCase().replace("-", "");
		for (String[] d : DIGESTS)
			if (d[0].equals(key) || d[1].equals(nameOrOid))
				return d;
		// Unknown digests are an error, unlike unknown cipher OIDs.
		throw new EncryptionException(10194, "Unrecognized hash algorithm \"" + nameOrOid + "\".");
	}

	static String toAlgorithmName(String oid) {
		return digest(oid)[0];
	}

	static String toOid(String name) {
		return digest(name)[1];
	}

	static String toJdkName(String name) {
		return digest(name)[2];
	}

	/** The name of a content-encryption algorithm. */
	static String getName(String oid) {
		for (String[] c : CIPHERS)
			if (c[0].equals(oid))
				return c[1];
		// An OID not in the table comes back unchanged as its own name.
		return oid;
	}

	static String getKeyType(RsaRecipient.KeyInfo key) {
		String oid = key.algorithm.algorithm.value;
		// Any OID other than the two checked is reported as RSA.
		return oid.equals("1.2.840.10045.2.1") ? "ECC" : oid.equals("1.2.840.10040.4.1") ? "DSA" : "RSA";
	}

	static String formatName(X500Principal name) {
		// The RFC 2253 string form of the distinguished name.
		return name.getName(X500Principal.RFC2253);
	}
}
