package RalneMex;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import javax.crypto.Cipher;

/**
 * The digests, signatures, RSA encryption and key generation of the TLS part, done by the JDK.
 * Hash names are written without a dash (SHA1, SHA256, SHA384, SHA512; MD5SHA1 is MD5 and SHA-1
 * joined). The signing methods take the hash of the signed data, not the data, except EdDSA,
 * which signs the data itself. A failure of the JDK is raised as a TlsException.
 */
public class TlsCrypto {

	/** The DER DigestInfo that precedes a hash in a PKCS#1 v1.5 signature. */
	private static final Map<String, String> DIGEST_INFO = Map.of(
			"SHA1", "3021300906052b0e03021a05000414",
			"SHA256", "3031300d060960864801650304020105000420",
			"SHA384", "3041300d060960864801650304020205000430",
			"SHA512", "3051300d060960864801650304020305000440");

	private interface Operation<T> {
		T run() throws GeneralSecurityException;
	}

	private static <T> T run(String what, Operation<T> operation) {
		try {
			return operation.run();
		} catch (GeneralSecurityException ex) {
			throw new TlsException(ex, what + " failed: " + ex.getMessage());
		}
	}

	public static MessageDigest getDigest(String name) {
		return run("Digest " + name, () -> MessageDigest.getInstance(name.startsWith("SHA") ? "SHA-" + name.substring(3) : name));
	}

	/**
	 * A digest that runs each digest named in names ("MD5SHA1": MD5, then SHA-1) over the same
	 * data and gives their outputs one after the other.
	 */
	public static MessageDigest getCombinedDigest(String names) {
		MessageDigest[] parts = Arrays.stream(names.split("(?=SHA)")).map(TlsCrypto::getDigest).toArray(MessageDigest[]::new);
		return new MessageDigest(names) {
			protected void engineUpdate(byte input) {
				for (MessageDigest part : parts) {
					part.update(input);
				}
			}

			protected void engineUpdate(byte[] input, int offset, int length) {
				for (MessageDigest part : parts) {
					part.update(input, offset, length);
				}
			}

			protected byte[] engineDigest() {
				ByteArrayBuilder output = new ByteArrayBuilder();
				for (MessageDigest part : parts) {
					output.writeBytes(part.digest());
				}
				return output.toByteArray();
			}

			protected void engineReset() {
				for (MessageDigest part : parts) {
					part.reset();
				}
			}
		};
	}

	/*==============================
	 * RSA
	 *==============================*/

	/**
	 * PKCS#1 v1.5 encryption; the TLS part passes oaep false, and OAEP is not done.
	 */
	public static byte[] rsaEncrypt(RsaKey key, byte[] data, boolean oaep) {
		return run("RSA encryption", () -> rsa(Cipher.ENCRYPT_MODE, KeyConverter.toPublicKey(key), data));
	}

	public static byte[] rsaDecrypt(RsaKey key, byte[] data, boolean oaep) {
		return run("RSA decryption", () -> rsa(Cipher.DECRYPT_MODE, KeyConverter.toPrivateKey(key), data));
	}

	private static byte[] rsa(int mode, Key key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	/**
	 * Signs a hash with PKCS#1 v1.5 (a DigestInfo first, none for MD5SHA1), or with RSA-PSS when
	 * pss is true: MGF1 with the same hash and a salt as long as the hash.
	 */
	public static byte[] rsaSign(RsaKey key, byte[] hash, String hashName, boolean pss) {
		return run("RSA signature", () -> {
			PrivateKey privateKey = KeyConverter.toPrivateKey(key);
			if (!pss) {
				return sign("NONEwithRSA", privateKey, digestInfo(hash, hashName));
			}
			byte[] salt = new byte[getDigest(hashName).getDigestLength()];
			new SecureRandom().nextBytes(salt);
			byte[] encoded = pssEncode(hash, hashName, salt, new BigInteger(1, key.modulus).bitLength() - 1);
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			return cipher.doFinal(encoded);
		});
	}

	/**
	 * Checks a signature made by rsaSign. For PSS, mgfHashName names MGF1's hash; the salt is as
	 * long as the hash (the TLS part passes saltLength -1).
	 */
	public static boolean rsaVerify(RsaKey key, byte[] signature, byte[] hash, String hashName, boolean pss,
			String mgfHashName, int saltLength) {
		return run("RSA verification", () -> {
			PublicKey publicKey = KeyConverter.toPublicKey(key);
			if (!pss) {
				return verify("NONEwithRSA", publicKey, digestInfo(hash, hashName), signature);
			}
			int emBits = new BigInteger(1, key.modulus).bitLength() - 1;
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] message = cipher.doFinal(signature);
			if (new BigInteger(1, message).bitLength() > emBits) {
				return false;
			}
			byte[] encoded = Arrays.copyOfRange(message, message.length - (emBits + 7) / 8, message.length);
			int hashLength = getDigest(hashName).getDigestLength();
			byte[] db = Arrays.copyOf(encoded, encoded.length - hashLength - 1);
			mask(db, Arrays.copyOfRange(encoded, db.length, encoded.length - 1), mgfHashName);
			int salt = hashLength;
			if (salt >= db.length) {
				return false;
			}
			byte[] expected = pssEncode(hash, hashName, Arrays.copyOfRange(db, db.length - salt, db.length), emBits);
			return MessageDigest.isEqual(expected, encoded);
		});
	}

	private static byte[] digestInfo(byte[] hash, String hashName) {
		String prefix = DIGEST_INFO.get(hashName);
		return prefix == null ? hash : TlsUtil.concat(HexFormat.of().parseHex(prefix), hash);
	}

	/**
	 * EMSA-PSS encoding (RFC 8017 9.1.1) of a hash with the given salt, MGF1 using the same hash.
	 */
	private static byte[] pssEncode(byte[] hash, String hashName, byte[] salt, int emBits) {
		MessageDigest digest = getDigest(hashName);
		int length = (emBits + 7) / 8;
		digest.update(new byte[8]);
		digest.update(hash);
		byte[] h = digest.digest(salt);
		byte[] db = new byte[length - h.length - 1];
		db[db.length - salt.length - 1] = 1;
		System.arraycopy(salt, 0, db, db.length - salt.length, salt.length);
		mask(db, h, hashName);
		db[0] &= 0xFF >>> (8 * length - emBits);
		ByteArrayBuilder encoded = new ByteArrayBuilder();
		encoded.writeBytes(db);
		encoded.writeBytes(h);
		encoded.writeByte((byte) 0xBC);
		return encoded.toByteArray();
	}

	/**
	 * XORs data with MGF1 of seed.
	 */
	private static void mask(byte[] data, byte[] seed, String hashName) {
		MessageDigest digest = getDigest(hashName);
		int done = 0;
		for (int counter = 0; done < data.length; counter++) {
			digest.update(seed);
			byte[] block = digest.digest(ByteBuffer.allocate(4).putInt(counter).array());
			for (int i = 0; i < block.length && done < data.length; i++) {
				data[done++] ^= block[i];
			}
		}
	}

	/*==============================
	 * ECDSA, EdDSA and DSA
	 *==============================*/

	/**
	 * Signs a hash; the signature is DER-encoded. The TLS part passes the hash as data, with
	 * p1363Format false, no random, offset 0 and prehashed true, the only form done here.
	 */
	public static byte[] ecdsaSign(EllipticCurveKey key, byte[] data, String hashName, boolean p1363Format,
			SecureRandom random, int offset, boolean prehashed) {
		return run("ECDSA signature", () -> sign("NONEwithECDSA", KeyConverter.toPrivateKey(key), data));
	}

	/**
	 * Checks a DER-encoded signature of a hash; hashName names the hash, which ECDSA does not need.
	 */
	public static boolean ecdsaVerify(EllipticCurveKey key, byte[] signature, byte[] hash, String hashName) {
		return run("ECDSA verification", () -> verify("NONEwithECDSA", KeyConverter.toPublicKey(key), hash, signature));
	}

	/**
	 * Signs the data itself with Ed25519 or Ed448; the TLS part passes an empty context.
	 */
	public static byte[] eddsaSign(EllipticCurveKey key, byte[] data, String context) {
		return run("EdDSA signature", () -> {
			Signature signer = Signature.getInstance("EdDSA");
			signer.initSign(KeyConverter.toPrivateKey(key));
			signer.update(data);
			return signer.sign();
		});
	}

	public static boolean eddsaVerify(EllipticCurveKey key, byte[] signature, byte[] data, String context) {
		return run("EdDSA verification", () -> {
			Signature verifier = Signature.getInstance("EdDSA");
			verifier.initVerify(KeyConverter.toPublicKey(key));
			verifier.update(data);
			return check(verifier, signature);
		});
	}

	/**
	 * Signs a hash; the signature is r and s, each as long as the group order q, joined.
	 * hashName names the hash, which DSA does not need.
	 */
	public static byte[] dsaSign(DsaKey key, byte[] hash, String hashName) {
		return run("DSA signature", () -> sign("NONEwithDSAinP1363Format", KeyConverter.toPrivateKey(key), hash));
	}

	/**
	 * Checks a DER-encoded signature of a hash.
	 */
	public static boolean dsaVerify(DsaKey key, byte[] signature, byte[] hash, String hashName) {
		return run("DSA verification", () -> verify("NONEwithDSA", KeyConverter.toPublicKey(key), hash, signature));
	}

	/**
	 * The DER SEQUENCE of the two INTEGERs r and s, given as unsigned bytes.
	 */
	public static byte[] encodeDsaSignature(byte[] r, byte[] s) {
		return DerStream.tlv(0x30, DerStream.tlv(2, new BigInteger(1, r).toByteArray()), DerStream.tlv(2, new BigInteger(1, s).toByteArray()));
	}

	private static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws GeneralSecurityException {
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(key);
		signer.update(data);
		return signer.sign();
	}

	private static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(key);
		verifier.update(data);
		return check(verifier, signature);
	}

	/**
	 * A signature that cannot be decoded does not verify.
	 */
	private static boolean check(Signature verifier, byte[] signature) {
		try {
			return verifier.verify(signature);
		} catch (SignatureException ex) {
			return false;
		}
	}

	/*==============================
	 * Key generation
	 *==============================*/

	public static AsymmetricKeyGenerator getKeyGenerator(String algorithm) {
		return run("Key generator " + algorithm, () -> new AsymmetricKeyGenerator(KeyPairGenerator.getInstance(algorithm)));
	}

	public static void initKeyGenerator(AsymmetricKeyGenerator generator, int keySize) {
		generator.generator.initialize(keySize);
	}

	/**
	 * Makes an RSA key pair; its private exponent is kept only when withPrivate.
	 */
	public static RsaKey generateKey(AsymmetricKeyGenerator generator, boolean withPrivate) {
		return KeyConverter.toRsaKey(generator.generator.generateKeyPair(), withPrivate);
	}
}
