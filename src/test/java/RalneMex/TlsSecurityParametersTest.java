/*
 * Tests TlsSecurityParameters against reference values built independently with the JDK's
 * MessageDigest, Mac and Signature. Coverage includes the version predicates, the PRF for TLS 1.2,
 * TLS 1.0 and SSL 3.0, handshake hashing, CertificateVerify content, Finished labels, RSA
 * premaster encryption round trips, and signatures checked by the JDK's own verifier. It also
 * checks key size and the per-side connection states. Each case starts from params(), which sets
 * only protocolVersion and isServer; fields are then assigned directly before the method under
 * test runs.
 */
package RalneMex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class TlsSecurityParametersTest {

	private static final HexFormat HEX = HexFormat.of();

	@Test
	void versionTests() {
		TlsSecurityParameters p = new TlsSecurityParameters();
		// isSsl3, isTls10OrLater, isTls11OrLater, isTls12, isTls13 for 768 to 772
		String[] expected = { "10000", "01000", "01100", "01110", "01101" };
		// Row i tests version 768 + i. For example, i = 3 gives 771 and "01110": TLS 1.0+, TLS
		// 1.1+ and TLS 1.2 are all true. At 772, isTls12 turns false, so it is an exact match
		// while the OrLater checks accumulate.
		for (int i = 0; i < expected.length; i++) {
			p.protocolVersion = (short) (768 + i);
			String flags = bit(p.isSsl3()) + bit(p.isTls10OrLater()) + bit(p.isTls11OrLater()) + bit(p.isTls12()) + bit(p.isTls13());
			assertEquals(expected[i], flags, "version " + p.protocolVersion);
		}
	}

	@Test
	void prfOutputMatchesPublishedVectorsAndRfcDefinitions() throws Exception {
		TlsSecurityParameters p = params(771, true);
		// The published TLS 1.2 PRF test vectors, label "test label"
		p.hashAlgorithm = 1;
		assertEquals("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff70187347b66",
				HEX.formatHex(p.computeVerifyData(HEX.parseHex("9bbe436ba940f017b17652849a71db35"), ascii("test label"),
						HEX.parseHex("a0ba9f936cda311827a6f796ffd5198c"), 100)));
		p.hashAlgorithm = 2;
		assertEquals("7b0c18e9ced410ed1804f2cfa34a336a1c14dffb4900bb5fd7942107e81c83cde9ca0faa60be9fe34f82b1233c9146a0e534cb400fed2700884f9dc236f80edd8bfa961144c9e8d792eca722a7b32fc3d416d473ebc2c5fd4abfdad05d9184259b5bf8cd4d90fa0d31e2dec479e4f1a26066f2eea9a69236a3e52655c9e9aee691c8f3a26854308d5eaa3be85e0990703d73e56f",
				HEX.formatHex(p.computeVerifyData(HEX.parseHex("b80b733d6ceefcdc71566ea48e5567df"), ascii("test label"),
						HEX.parseHex("cd665cf6a8447dd6ff8b27555edb7465"), 148)));

		// TLS 1.0 (RFC 2246 5): P_MD5 over the secret's first half XOR P_SHA1 over its second; they share the middle byte
		byte[] secret = HEX.parseHex("0007f5a9593efed78275b51effba6e");
		// The 15-byte secret splits into two 8-byte halves, bytes 0–7 and bytes 7–14, which is why
		// the ranges are (0, 8) and (7, 15).
		byte[] seed = ascii("key expansion0123456789");
		byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 8), seed, 50);
		byte[] sha1 = pHash("HmacSHA1", Arrays.copyOfRange(secret, 7, 15), seed, 50);
		// XORs the two 50-byte streams in place, so expected ends up holding the combined output.
		for (int i = 0; i < expected.length; i++) {
			expected[i] ^= sha1[i];
		}
		p.protocolVersion = 769;
		p.hashAlgorithm = 0;
		assertArrayEquals(expected, p.computePrfOutput(secret, seed, 50));

		// SSL 3.0 (RFC 6101 6.2.2): MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + ...)) + ...
		ByteArrayOutputStream ssl3 = new ByteArrayOutputStream();
		// Three rounds produce 3 × 16 = 48 bytes of MD5 output, which is cut to the 40 bytes asked
		// for.
		for (String letters : new String[] { "A", "BB", "CCC" }) {
			ssl3.write(digest("MD5", TlsUtil.concat(secret, digest("SHA-1", TlsUtil.concat(ascii(letters), TlsUtil.concat(secret, seed))))));
		}
		p.protocolVersion = 768;
		assertArrayEquals(Arrays.copyOf(ssl3.toByteArray(), 40), p.computePrfOutput(secret, seed, 40));
	}

	@Test
	void computeHashFollowsTheSelectedAlgorithm() throws Exception {
		TlsSecurityParameters p = params(770, true);
		byte[] data = ascii("handshake messages");
		p.clientState.cipherSuite = new CipherSuite("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
		// At 770, selectHashAlgorithm ignores the suite's SHA384, and computeHash returns MD5
		// followed by SHA-1, 16 + 20 = 36 bytes. selectHashAlgorithm must run again after each
		// change of version or suite, because computeHash reads the stored hashAlgorithm.
		p.selectHashAlgorithm();
		assertArrayEquals(TlsUtil.concat(digest("MD5", data), digest("SHA-1", data)), p.computeHash(data));
		p.protocolVersion = 771;
		p.selectHashAlgorithm();
		assertArrayEquals(digest("SHA-384", data), p.computeHash(data));
		p.clientState.cipherSuite = new CipherSuite("TLS_AES_128_GCM_SHA256");
		p.protocolVersion = 772;
		p.selectHashAlgorithm();
		assertArrayEquals(digest("SHA-256", data), p.computeHash(data));
		p.hashAlgorithm = 3;
		// An unaccepted hashAlgorithm value makes computeHash throw TlsAlertException with code
		// 276.
		assertEquals(276, assertThrows(TlsAlertException.class, () -> p.computeHash(data)).getCode());
	}

	@Test
	void certificateVerifyContentAndFinishedLabels() throws Exception {
		TlsSecurityParameters p = params(772, true);
		p.hashAlgorithm = 1;
		p.signatureAlgorithm = 0x0804;
		p.cipherType = 0x0807;
		byte[] transcript = ascii("ClientHello ... Certificate");
		// The scheme's digest of the content for rsa_pss_rsae_sha256, the content itself for Ed25519
		assertArrayEquals(digest("SHA-256", verifyContent("server", transcript)), p.computeCertificateVerifyHash(transcript, true));
		assertArrayEquals(verifyContent("client", transcript), p.computeCertificateVerifyHash(transcript, false));
		p.isServer = false;
		assertArrayEquals(verifyContent("server", transcript), p.computeCertificateVerifyHash(transcript, false));

		// The argument true selects this side's label and false the peer's. At 768, the
		// four-letter labels replace the text ones.
		assertEquals("client finished", new String(p.getSenderLabel(true), StandardCharsets.US_ASCII));
		p.isServer = true;
		assertEquals("server finished", new String(p.getSenderLabel(true), StandardCharsets.US_ASCII));
		assertEquals("client finished", new String(p.getSenderLabel(false), StandardCharsets.US_ASCII));
		p.protocolVersion = 768;
		assertEquals("SRVR", new String(p.getSenderLabel(true), StandardCharsets.US_ASCII));
		assertEquals("CLNT", new String(p.getSenderLabel(false), StandardCharsets.US_ASCII));
	}

	@Test
	void premasterSecretRoundTripsThroughRsa() throws Exception {
		KeyPair rsa = pair("RSA", 1024);
		byte[] premaster = new byte[48];
		new SecureRandom().nextBytes(premaster);
		premaster[0] = 3;
		TlsSecurityParameters client = params(771, false);
		// As these tests use the fields, the encrypting side holds only the public key in
		// localCertificate, and the decrypting side holds the full pair in peerCertificate.
		client.localCertificate = publicOnly(rsa);
		TlsSecurityParameters server = params(771, true);
		server.peerCertificate = new TlsCertificate(rsa);

		byte[] sent = sendPremaster(client, premaster);
		// The 130 bytes are a 2-byte big-endian length of 128 followed by the 128-byte ciphertext
		// for a 1024-bit key.
		assertEquals(130, sent.length);
		assertEquals(128, (sent[0] & 0xFF) << 8 | sent[1] & 0xFF);
		assertArrayEquals(premaster, server.decryptPremaster(Arrays.copyOfRange(sent, 2, sent.length)));
		client.protocolVersion = 768;
		sent = sendPremaster(client, premaster);
		// At 768 the ciphertext is written without a length prefix.
		assertEquals(128, sent.length);
		assertArrayEquals(premaster, server.decryptPremaster(sent));

		// An export suite with a larger key: the client encrypts to the shared 512-bit key
		server.clientState.cipherSuite = new CipherSuite("TLS_RSA_EXPORT_WITH_RC4_40_MD5");
		RsaKey shared = TlsSecurityParameters.generateSharedRsaKey();
		// Repeated calls return the same cached key object.
		assertSame(shared, TlsSecurityParameters.generateSharedRsaKey());
		client.protocolVersion = 771;
		client.setRsaKey(shared);
		byte[] exported = sendPremaster(client, premaster);
		// 66 bytes is a 2-byte prefix plus a 64-byte ciphertext. The server picks the shared key
		// from its export suite, while the client picks it through setRsaKey.
		assertEquals(66, exported.length);
		assertArrayEquals(premaster, server.decryptPremaster(Arrays.copyOfRange(exported, 2, exported.length)));

		TlsCertificate ec = new TlsCertificate(pair("EC", 256));
		client.localCertificate = ec;
		server.peerCertificate = ec;
		// An EC key cannot be used for RSA premaster encryption on either side, and both
		// directions fail with code 278.
		assertEquals(278, assertThrows(TlsAlertException.class, () -> sendPremaster(client, premaster)).getCode());
		assertEquals(278, assertThrows(TlsAlertException.class, () -> server.decryptPremaster(exported)).getCode());
	}

	@Test
	void signaturesVerifyOnlyOverTheSignedData() throws Exception {
		Path file = Files.createTempDirectory("tls").resolve("tls-ec.p12");
		// keytool writes a PKCS12 store with an EC key and certificate for the keystore
		// constructor of TlsCertificate. waitFor returning 0 confirms the file exists before it is
		// loaded.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC",
			"-groupname", "secp256r1", "-alias", "tls", "-keystore", file.toString(), "-storepass", "secret", "-dname", "CN=test").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, "secret".toCharArray());
		}
		TlsCertificate rsa = new TlsCertificate(pair("RSA", 1024));
		// certificate, version, signature scheme, digest handed to signHash, JDK check over the data
		Object[][] cases = {
			{ rsa, 771, 0, "SHA-256", "SHA256withRSA" },
			{ rsa, 772, 0x0804, "SHA-256", "RSASSA-PSS" },
			{ new TlsCertificate(store, "tls", "secret".toCharArray()), 771, 0, "SHA-256", "SHA256withECDSA" },
			{ new TlsCertificate(pair("Ed25519", 0)), 772, 0x0807, null, "Ed25519" },
			{ new TlsCertificate(pair("DSA", 1024)), 770, 0, "SHA-1", "SHA1withDSA" },
		};
		byte[] data = ascii("server key exchange parameters");
		for (Object[] c : cases) {
			TlsCertificate cert = (TlsCertificate) c[0];
			// The signer holds the full key pair in peerCertificate and the verifier holds only
			// the public key. Both get the same scheme value from the case row.
			TlsSecurityParameters signer = params((int) c[1], true);
			TlsSecurityParameters verifier = params((int) c[1], false);
			signer.peerCertificate = cert;
			verifier.localCertificate = new TlsCertificate(new KeyPair(cert.getPublicKey(), null));
			signer.hashAlgorithm = 1;
			signer.signatureAlgorithm = verifier.cipherType = (int) c[2];
			String hash = (String) c[3];

			// For the Ed25519 row the hash is null, so digest() passes the data through unchanged
			// and the signature covers the raw data.
			byte[] signature = signer.signHash(digest(hash, data));
			assertTrue(verifier.verifySignature(digest(hash, data), signature, "SHA256"), (String) c[4]);
			// The same signature must fail against a digest of different data.
			assertFalse(verifier.verifySignature(digest(hash, ascii("other parameters")), signature, "SHA256"), (String) c[4]);
			Signature jdk = Signature.getInstance((String) c[4]);
			if (c[2].equals(0x0804)) {
				// The JDK needs explicit PSS parameters: SHA-256, MGF1 with SHA-256, a 32-byte
				// salt and trailer 1. The flag must be true for this PSS signature to verify.
				jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
				assertTrue(verifier.verifySignatureWithFlag(digest(hash, data), signature, "SHA256", true));
				assertFalse(verifier.verifySignatureWithFlag(digest(hash, data), signature, "SHA256", false));
			}
			jdk.initVerify(cert.getPublicKey());
			jdk.update(data);
			// The JDK verifies over the original data and not the digest, showing that signHash
			// produces a standard signature for the named algorithm.
			assertTrue(jdk.verify(signature), (String) c[4]);
		}
	}

	@Test
	void keySizeAndConnectionStatesFollowTheSide() throws Exception {
		KeyPair rsa = pair("RSA", 1024);
		TlsSecurityParameters server = params(771, true);
		server.localCertificate = publicOnly(rsa);
		// The server reads the key size from localCertificate and the client from peerCertificate;
		// both are 1024.
		assertEquals(1024, server.getKeySize());
		TlsSecurityParameters client = params(771, false);
		client.peerCertificate = new TlsCertificate(rsa);
		assertEquals(1024, client.getKeySize());
		client.clientState.cipherSuite = new CipherSuite("TLS_RSA_EXPORT_WITH_DES40_CBC_SHA");
		assertEquals(512, client.getKeySize());
		client.keyExchangeParams = new KeyExchangeParameters();
		// 2^2047 encodes as 257 bytes, with a leading zero sign byte, yet counts as 2048 bits.
		// This key exchange value also overrides the export cap of 512.
		client.keyExchangeParams.p = BigInteger.ONE.shiftLeft(2047).toByteArray();
		assertEquals(2048, client.getKeySize());
		server.setRsaKey(TlsSecurityParameters.generateSharedRsaKey());
		assertEquals(512, server.getKeySize());

		byte[] c = { 1 }, s = { 2 };
		// The first argument goes to this side's state and the second to the peer's: the server's
		// serverState gets c, and setReverseKeys then readies its clientState. The same order
		// explains the iv and macSecret assertions below.
		server.setKeyMaterial(c, s);
		assertTrue(server.isServerStateReady());
		assertFalse(server.isClientStateReady());
		server.setReverseKeys(c, s);
		assertTrue(server.isClientStateReady());
		client.setKeyMaterial(c, s);
		assertTrue(client.isClientStateReady());
		assertFalse(client.isServerStateReady());
		server.setInitVectors(c, s);
		server.setMacSecrets(c, s);
		client.setInitVectors(c, s);
		assertSame(s, server.clientState.iv);
		assertSame(c, server.serverState.macSecret);
		assertSame(c, client.clientState.iv);

		server.masterSecret = new byte[] { 9 };
		server.clientRandom = new byte[] { 3 };
		server.serverRandom = new byte[] { 4 };
		server.cipherType = 5;
		TlsSecurityParameters copy = new TlsSecurityParameters();
		// copyFrom shares the masterSecret and the random arrays and carries the RSA key (size
		// 512). It copies neither cipherType nor the key material, so the server state is not
		// ready.
		copy.copyFrom(server);
		assertSame(server.masterSecret, copy.masterSecret);
		assertEquals(512, copy.getKeySize());
		assertEquals(0, copy.cipherType);
		assertFalse(copy.isServerStateReady());
		RandomPair randoms = copy.getClientServerRandoms();
		assertSame(server.clientRandom, randoms.clientRandom);
		assertSame(server.serverRandom, randoms.serverRandom);
	}

	private static TlsSecurityParameters params(int version, boolean server) {
		TlsSecurityParameters p = new TlsSecurityParameters();
		p.protocolVersion = (short) version;
		p.isServer = server;
		return p;
	}

	/**
	 * A bits value of 0 skips initialize, which the Ed25519 pair relies on.
	 */
	private static KeyPair pair(String algorithm, int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		if (bits > 0) {
			generator.initialize(bits);
		}
		return generator.generateKeyPair();
	}

	private static TlsCertificate publicOnly(KeyPair pair) {
		return new TlsCertificate(new KeyPair(pair.getPublic(), null));
	}

	private static byte[] sendPremaster(TlsSecurityParameters p, byte[] premaster) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes through TlsOutputStream into memory so the tests can inspect the exact bytes,
		// length prefix included.
		p.writeEncryptedPremaster(premaster, new TlsOutputStream(out));
		return out.toByteArray();
	}

	/** 64 spaces, the context string, a zero byte and the transcript's SHA-256 (RFC 8446 4.4.3). */
	private static byte[] verifyContent(String side, byte[] transcript) throws Exception {
		// For either side this is 64 + 34 + 32 = 130 bytes.
		byte[] spaces = new byte[64];
		Arrays.fill(spaces, (byte) 0x20);
		byte[] context = ascii("TLS 1.3, " + side + " CertificateVerify\0");
		return TlsUtil.concat(spaces, TlsUtil.concat(context, digest("SHA-256", transcript)));
	}

	/** P_hash (RFC 2246 5): HMAC(secret, A(i) + seed), A(i) = HMAC(secret, A(i-1)), A(0) = seed. */
	private static byte[] pHash(String mac, byte[] secret, byte[] seed, int length) throws Exception {
		Mac hmac = Mac.getInstance(mac);
		hmac.init(new SecretKeySpec(secret, mac));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a starts at A(1) = HMAC(seed). Each round appends HMAC(a + seed) and then advances a.
		// For 50 bytes, MD5 takes 4 rounds (64 bytes) and SHA-1 takes 3 (60 bytes) before
		// truncation.
		for (byte[] a = hmac.doFinal(seed); out.size() < length; a = hmac.doFinal(a)) {
			out.write(hmac.doFinal(TlsUtil.concat(a, seed)));
		}
		return Arrays.copyOf(out.toByteArray(), length);
	}

	private static byte[] digest(String algorithm, byte[] data) throws Exception {
		// A null algorithm returns the data itself; the Ed25519 case relies on this.
		return algorithm == null ? data : MessageDigest.getInstance(algorithm).digest(data);
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static String bit(boolean value) {
		return value ? "1" : "0";
	}
}
