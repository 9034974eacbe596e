/*
 * Checks the S/MIME and CMS code by producing output with it and reading that output with Bouncy
 * Castle, covering enveloped data, auth-enveloped data, signing, a ChaCha20 keystream and DER
 * field encoders. The cert helper makes a fresh self-signed certificate and key for each use. v
 * wraps certificates as the CertHolder vector the producers take, and encrypt feeds the fixed body
 * through EncryptingInputStream. Decryptions are compared with TEXT because the producers put HEAD
 * in front of the body.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class SmimeTest {
	/**
	 * Passed only to the verifier and auth-enveloped recipients that set a provider explicitly.
	 */
	static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();
	static final String HEAD = "Content-Type: text/plain\r\n\r\n";
	/**
	 * HEAD followed by the body that in() supplies; this is what a recipient should get back after
	 * decryption.
	 */
	static final byte[] TEXT = (HEAD + "Hello S/MIME").getBytes(UTF_8);

	/**
	 * Keeps the holder the producers take, and the plain certificate and key the Bouncy Castle
	 * readers need.
	 */
	record Cert(CertHolder holder, X509Certificate x509, PrivateKey key) {}

	static Cert cert(String alg, String sigAlg) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
		// EC keys use 256 bits and every other algorithm 2048.
		g.initialize(alg.equals("EC") ? 256 : 2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = new X500Name("CN=" + alg + " test");
		// The certificate is self-signed, since subject and issuer are the same name. It is valid
		// for one day (86,400,000 ms), and its serial comes from nanoTime so certificates made in
		// one run differ.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic());
		// Adds a non-critical subject key identifier; the key-id recipient check compares against
		// the holder's identifier.
		b.addExtension(new ASN1ObjectIdentifier("2.5.29.14"), false,
				new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic()));
		X509Certificate x = new JcaX509CertificateConverter()
				.getCertificate(b.build(new JcaContentSignerBuilder(sigAlg).build(kp.getPrivate())));
		return new Cert(new CertHolder(x, kp.getPrivate()), x, kp.getPrivate());
	}

	/**
	 * Gives a new stream each time, because each encryption reads it to the end.
	 */
	static ByteArrayInputStream in() {
		return new ByteArrayInputStream("Hello S/MIME".getBytes());
	}

	/**
	 * Keeps the argument order, so recipients and signers appear in the order given.
	 */
	static Vector<CertHolder> v(Cert... cs) {
		Vector<CertHolder> v = new Vector<>();
		for (Cert c : cs)
			v.add(c.holder);
		return v;
	}

	static byte[] encrypt(String oid, int bits, int idType, Cert... to) throws Exception {
		// The recipient count is passed as to.length to match the vector; idType picks how
		// recipients are identified, which the cases below check with 0 and 1.
		return new EncryptingInputStream(in(), HEAD,
				v(to), to.length, oid, bits, false, null, null, null, idType, null).readAllBytes();
	}

	@Test
	void envelopedForEachRecipientAesAnd3des() throws Exception {
		Cert a = cert("RSA", "SHA256withRSA"), b = cert("RSA", "SHA256withRSA");
		// Each of the two content-encryption OIDs must be reported back unchanged by the parsed
		// envelope.
		for (String oid : new String[] {"2.16.840.1.101.3.4.1.42", "1.2.840.113549.3.7"}) {
			CMSEnvelopedData ed = new CMSEnvelopedData(encrypt(oid, 256, 0, a, b));
			assertEquals(oid, ed.getEncryptionAlgOID());
			for (Cert c : new Cert[] {a, b})
				assertArrayEquals(TEXT, ed.getRecipientInfos().get(new JceKeyTransRecipientId(c.x509))
						.getContent(new JceKeyTransEnvelopedRecipient(c.key)));
		}
		// An all-zero 200,000-byte body with an empty head checks that a long input survives the
		// stream intact.
		byte[] big = new byte[200_000];
		CMSEnvelopedData ed = new CMSEnvelopedData(new EncryptingInputStream(new ByteArrayInputStream(big), "", v(a), 1,
				"2.16.840.1.101.3.4.1.2", 128, false, null, null, null, 1, null).readAllBytes());
		// With idType 1 the recipient is named by subject key identifier, and the envelope is
		// written as version 2.
		assertEquals(2, org.bouncycastle.asn1.cms.EnvelopedData.getInstance(ed.toASN1Structure().getContent()).getVersion().intValueExact());
		RecipientInformation ri = ed.getRecipientInfos().getRecipients().iterator().next();
		// The recipient id must carry exactly the holder's subject key identifier.
		assertArrayEquals(a.holder.getSubjectKeyIdentifier(), ((KeyTransRecipientId) ri.getRID()).getSubjectKeyIdentifier());
		assertArrayEquals(big, ri.getContent(new JceKeyTransEnvelopedRecipient(a.key)));
	}

	@Test
	void gcmWithOaepFromHandlerProperties() throws Exception {
		Cert a = cert("RSA", "SHA256withRSA");
		// Both arguments are null here; the handler is set up only through setProperty.
		KeyAwareCryptoHandler h = new KeyAwareCryptoHandler(null, null);
		h.setProperty("UseOAEP", "true");
		h.setProperty("OAEPRSAHashAlgorithm", "sha256");
		h.setProperty("LocalFile", "keys.p12");
		assertEquals("keys.p12", h.getLocalFile());
		// The content OID given here makes the output an auth-enveloped structure, so it is parsed
		// as CMSAuthEnvelopedData.
		byte[] enc = h.encrypt(in(), HEAD,
				v(a), "2.16.840.1.101.3.4.1.6", 128, 1).readAllBytes();
		RecipientInformation ri = new CMSAuthEnvelopedData(enc).getRecipientInfos().getRecipients().iterator().next();
		assertEquals("1.2.840.113549.1.1.7", ri.getKeyEncryptionAlgOID());
		// The hash chosen with OAEPRSAHashAlgorithm must show up in the key-encryption parameters.
		assertTrue(ri.getKeyEncryptionAlgorithm().getParameters().toString().contains("2.16.840.1.101.3.4.2.1"));
		assertArrayEquals(TEXT, ri.getContent(new JceKeyTransAuthEnvelopedRecipient(a.key).setProvider(BC)));
		// Flips one bit seven bytes from the end of the encoding; reading the changed copy must
		// then fail, showing the content is checked on decryption.
		enc[enc.length - 7] ^= 1;
		RecipientInformation bad = new CMSAuthEnvelopedData(enc).getRecipientInfos().getRecipients().iterator().next();
		assertThrows(CMSException.class, () -> bad.getContent(new JceKeyTransAuthEnvelopedRecipient(a.key).setProvider(BC)));
		Cert ec = cert("EC", "SHA256withECDSA");
		// Encrypting to a certificate with an EC key fails with code 10220.
		assertEquals(10220, assertThrows(EncryptionException.class, () -> encrypt("2.16.840.1.101.3.4.1.2", 128, 0, ec)).getCode());
	}

	static void verify(CMSSignedData sd, Cert c, String sigOid) throws Exception {
		// Only the first signer is checked; the callers make one signer each.
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		assertEquals(sigOid, si.getEncryptionAlgOID());
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(c.x509)));
		// Exactly one certificate travels with the signature, the signer's own.
		assertEquals(1, sd.getCertificates().getMatches(null).size());
	}

	@Test
	void multipartSignedVerifiesWithRsaPssAndEcdsa() throws Exception {
		Cert rsa = cert("RSA", "SHA256withRSA"), ec = cert("EC", "SHA256withECDSA");
		KeyAwareCryptoHandler h = new KeyAwareCryptoHandler(null, null);
		for (Object[] t : new Object[][] {{rsa, "false", "1.2.840.113549.1.1.1"}, {rsa, "true", "1.2.840.113549.1.1.10"},
				{ec, "false", "1.2.840.10045.2.1"}}) {
			// UsePSS toggles between the two RSA signature OIDs; the EC certificate keeps its own
			// OID whatever the flag.
			h.setProperty("UsePSS", (String) t[1]);
			String body = new String(h.sign(new DataSource(new ByteArrayInputStream(TEXT), "sha-256"), "b1",
					v((Cert) t[0]), 4, false, 0).readAllBytes(), UTF_8);
			// A multipart/signed body starts with the boundary, then the signed part exactly as
			// given, then the next boundary.
			assertTrue(body.startsWith("--b1\r\n" + new String(TEXT, UTF_8) + "\r\n--b1\r\n"));
				// The signature is the base64 text after the blank line that ends the smime.p7s
				// part headers, up to the closing boundary.
				String sig = body.substring(body.indexOf("\r\n\r\n", body.indexOf("smime.p7s")) + 4, body.lastIndexOf("\r\n--b1--"));
			// The content is given separately because the multipart signature does not embed it.
			verify(new CMSSignedData(new CMSProcessableByteArray(TEXT), Base64.getMimeDecoder().decode(sig)), (Cert) t[0],
					(String) t[2]);
		}
	}

	@Test
	void detachedSignatureEmbedsContentWhenAsked() throws Exception {
		Cert rsa = cert("RSA", "SHA256withRSA");
		SmimeSignatureStream s = new SmimeSignatureStream(new DataSource(new ByteArrayInputStream(TEXT), "sha-256"), "b",
				true, true, true, true, 4, v(rsa), true, false, 0);
		// Streaming is set before the first read.
		s.setStreaming(true);
		CMSSignedData sd = new CMSSignedData(s.readAllBytes());
		// Here the content is inside the structure, so it is read back without being supplied.
		assertArrayEquals(TEXT, (byte[]) sd.getSignedContent().getContent());
		verify(sd, rsa, "1.2.840.113549.1.1.1");
	}

	@Test
	void signedDataFromDigestByKeyIdAndContentType() throws Exception {
		Cert rsa = cert("RSA", "SHA256withRSA");
		// Only the digest of TEXT is passed in, so the content itself must be supplied again to
		// verify it.
		byte[] der = SmimeSignatureStream.buildSignedData(MessageDigest.getInstance("SHA-256").digest(TEXT), v(rsa), 4,
				true, true, true, false, false, 1, "1.2.840.113549.1.9.16.1.4", null, "1.2.840.113549.3.7,2.16.840.1.101.3.4.1.2-128",
				null, null, null);
		CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(TEXT), der);
		// Version 3 goes with the content type given here rather than plain data.
		assertEquals(3, sd.getVersion());
		assertEquals("1.2.840.113549.1.9.16.1.4", sd.getSignedContentTypeOID());
		verify(sd, rsa, "1.2.840.113549.1.1.1");
		// The capabilities list passed in yields a signed attribute under this OID.
		assertNotNull(sd.getSignerInfos().getSigners().iterator().next().getSignedAttributes()
				.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.15")));
		// An unsupported digest selector gives code 10194.
		assertEquals(10194, assertThrows(EncryptionException.class, () -> SmimeSignatureStream.createDigestAlgorithm(7)).getCode());
	}

	@Test
	void keystreamBlocksMatchChaCha20() throws Exception {
		// The key is bytes 0 to 31 in order, with a fixed nonce, applied to 150 zero bytes so the
		// output is the raw keystream.
		byte[] key = new byte[32], nonce = HexFormat.of().parseHex("000000090000004a00000000"), zero = new byte[150];
		for (int i = 0; i < 32; i++)
			key[i] = (byte) i;
		Cipher jdk = Cipher.getInstance("ChaCha20");
		// The JDK cipher starts at block counter 1, and its output is the reference both classes
		// must match.
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
		byte[] expected = jdk.doFinal(zero);
		// Pins the first 16 bytes so a change in the JDK reference itself would also show.
		assertEquals("10f1e7e4d13b5915500fdd1fa32071c4", HexFormat.of().formatHex(expected, 0, 16));
		CipherStateBase[] twins = {new CryptoBlockState(nonce, key, 0, 32, 1, 64, 20),
				new ChunkedBufferStream(nonce, key, 0, 32, 1, 64, 20)};
		for (CipherStateBase s : twins) {
			byte[] out = new byte[150];
			s.crypt(zero, 0, 100, out, 0);
			// ChaCha20 works in 64-byte blocks, so the split at 100 falls inside the second block
			// and checks that each class keeps its keystream position across calls.
			s.crypt(zero, 100, 50, out, 100);
			assertArrayEquals(expected, out);
		}
	}

	@Test
	void asn1FieldsWriteDerThatBcReads() throws Exception {
		byte[] data = new byte[200];
		Arrays.fill(data, (byte) 7);
		BinaryField f = new BinaryField();
		// Worked case: 200 bytes need the long length form, one 0x81 byte plus one length byte, so
		// tag, two length bytes and content make 203 bytes consumed.
		assertEquals(203, f.decode(new DEROctetString(data).getEncoded(), 0));
		assertArrayEquals(data, f.getPayload());

		FixedLengthField nonce = new FixedLengthField();
		nonce.value = new byte[] {1, 2, 3};
		// The 3-byte value is written as a 12-byte octet string padded with zeros, the same as
		// Arrays.copyOf to length 12.
		assertArrayEquals(Arrays.copyOf(nonce.value, 12), ASN1OctetString.getInstance(nonce.encode()).getOctets());

		// 0xA1 is a constructed context-specific tag 1, which Bouncy Castle reads back as tag
		// number 1 around an explicit inner object.
		PaddedEncoder p = new PaddedEncoder(0xA1);
		p.inner = new OctetString(new byte[] {1});
		byte[] der = p.encode();
		ASN1TaggedObject t = ASN1TaggedObject.getInstance(der);
		assertEquals(1, t.getTagNo());
		assertArrayEquals(new byte[] {1}, ASN1OctetString.getInstance(t.getExplicitBaseObject()).getOctets());
		PaddedEncoder back = new PaddedEncoder(0xA1);
		BinaryField inner = new BinaryField();
		// Worked case: tag, length, then the inner octet string of tag, length and one byte make 5
		// bytes consumed.
		assertEquals(5, back.decodeWith(der, 0, inner));
		assertArrayEquals(new byte[] {1}, inner.getPayload());

		ExtensionsElement ext = new ExtensionsElement();
		ext.add(new Extension("2.5.29.19", true, new byte[] {0x30, 3, 1, 1, (byte) 0xFF}));
		ext.add(new Extension("2.5.29.15", false, new byte[] {3, 2, 5, (byte) 0xA0}));
		der = ext.encode();
		Extensions bc = Extensions.getInstance(der);
		assertTrue(bc.getExtension(new ASN1ObjectIdentifier("2.5.29.19")).isCritical());
		ExtensionsElement read = new ExtensionsElement();
		// Decoding consumes the whole encoding, and each value comes back as the raw bytes that
		// were added.
		assertEquals(der.length, read.decode(der, 0));
		assertArrayEquals(new byte[] {3, 2, 5, (byte) 0xA0}, ((Extension) read.elements.get(1)).extnValue);
		ext.add(new OctetString(new byte[0]));
		// A non-Extension element makes encode fail with code 222.
		assertEquals(222, assertThrows(EncryptionException.class, ext::encode).getCode());
	}
}
