package RalneMex;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pseudo-random functions that expand a secret: the TLS 1.2 PRF with SHA-256 or SHA-384
 * (RFC 5246), the TLS 1.0 and 1.1 PRF (RFC 2246) and the SSL 3.0 key derivation (RFC 6101).
 * The seed is the label followed by the seed proper.
 */
public class TlsPrf {

	public static byte[] computeSha256(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
		return expand("HmacSHA256", secret, seed, length);
	}

	public static byte[] computeSha384(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
		return expand("HmacSHA384", secret, seed, length);
	}

	/**
	 * P_MD5 over the first half of the secret XORed with P_SHA1 over the second half; the halves
	 * share the middle byte when the secret's length is odd.
	 */
	public static byte[] computeMd5Sha1(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
		int half = (secret.length + 1) / 2;
		byte[] output = expand("HmacMD5", Arrays.copyOfRange(secret, 0, half), seed, length);
		byte[] sha1 = expand("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), seed, length);
		for (int i = 0; i < length; i++) {
			output[i] ^= sha1[i];
		}
		return output;
	}

	/**
	 * MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ...,
	 * cut to length.
	 */
	public static byte[] computeSsl3(byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		ByteArrayBuilder output = new ByteArrayBuilder();
		for (int i = 0; output.size() < length; i++) {
			for (int j = 0; j <= i; j++) {
				sha1.update((byte) ('A' + i));
			}
			sha1.update(secret);
			md5.update(secret);
			output.writeBytes(md5.digest(sha1.digest(seed)));
		}
		return Arrays.copyOf(output.toByteArray(), length);
	}

	/**
	 * P_hash: A(i) = HMAC(secret, A(i-1)) with A(0) = seed; the output is HMAC(secret, A(i) + seed)
	 * for i = 1, 2, ..., cut to length.
	 */
	private static byte[] expand(String algorithm, byte[] secret, byte[] seed, int length) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(secret, algorithm));
		ByteArrayBuilder output = new ByteArrayBuilder();
		byte[] a = seed;
		while (output.size() < length) {
			a = mac.doFinal(a);
			mac.update(a);
			output.writeBytes(mac.doFinal(seed));
		}
		return Arrays.copyOf(output.toByteArray(), length);
	}
}
