/*
 * Moves key material between JDK key objects and the plain holders RsaKey, DsaKey and
 * EllipticCurveKey. toEcKey, toEdDsaKey and toRsaKey cast the certificate's or pair's keys to the
 * expected interface and copy their values into holder fields. The toPublicKey and toPrivateKey
 * overloads rebuild JDK keys through KeyFactory with the matching spec. Numbers leave as signed
 * two's-complement bytes and come back read as unsigned magnitudes.
 */
package RalneMex;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * Converts between the JDK's keys and the TLS part's RsaKey, DsaKey and EllipticCurveKey.
 */
public class KeyConverter {

	/**
	 * The ECDSA keys of a certificate; the private fields stay null when it has no private key.
	 */
	public static EllipticCurveKey toEcKey(TlsCertificate cert) {
		// Throws ClassCastException when the certificate's public key is not an EC key.
		ECPublicKey publicKey = (ECPublicKey) cert.getPublicKey();
		EllipticCurveKey key = new EllipticCurveKey();
		key.curve = publicKey.getParams();
		key.w = publicKey.getW();
		if (cert.getPrivateKey() != null) {
			key.s = ((ECPrivateKey) cert.getPrivateKey()).getS();
		}
		return key;
	}

	/**
	 * The EdDSA keys of a certificate; the private bytes stay null when it has no private key.
	 */
	public static EllipticCurveKey toEdDsaKey(TlsCertificate cert) {
		EdECPublicKey publicKey = (EdECPublicKey) cert.getPublicKey();
		EllipticCurveKey key = new EllipticCurveKey();
		key.curve = publicKey.getParams();
		key.point = publicKey.getPoint();
		if (cert.getPrivateKey() != null) {
			// getBytes yields an Optional that is empty when the key's bytes cannot be extracted,
			// which also leaves privateBytes null.
			key.privateBytes = ((EdECPrivateKey) cert.getPrivateKey()).getBytes().orElse(null);
		}
		return key;
	}

	/**
	 * The modulus and exponents of an RSA key pair; the private exponent only when withPrivate.
	 */
	public static RsaKey toRsaKey(KeyPair keyPair, boolean withPrivate) {
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		RsaKey key = new RsaKey();
		// toByteArray gives the minimal two's-complement form, so a value with its top bit set
		// gains a leading zero byte, e.g. 0x80 becomes 00 80.
		key.modulus = publicKey.getModulus().toByteArray();
		key.publicExponent = publicKey.getPublicExponent().toByteArray();
		if (withPrivate) {
			key.privateExponent = ((RSAPrivateKey) keyPair.getPrivate()).getPrivateExponent().toByteArray();
		}
		return key;
	}

	public static PublicKey toPublicKey(RsaKey key) throws GeneralSecurityException {
		// Signum 1 reads the bytes as a positive magnitude, so that leading zero byte does no
		// harm.
		return KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, key.modulus), new BigInteger(1, key.publicExponent)));
	}

	public static PrivateKey toPrivateKey(RsaKey key) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(new BigInteger(1, key.modulus), new BigInteger(1, key.privateExponent)));
	}

	/**
	 * Rebuilt from y, or x for the private key, with p, q and g, each read as unsigned.
	 */
	public static PublicKey toPublicKey(DsaKey key) throws GeneralSecurityException {
		return KeyFactory.getInstance("DSA").generatePublic(new DSAPublicKeySpec(
				new BigInteger(1, key.y), new BigInteger(1, key.p), new BigInteger(1, key.q), new BigInteger(1, key.g)));
	}

	public static PrivateKey toPrivateKey(DsaKey key) throws GeneralSecurityException {
		return KeyFactory.getInstance("DSA").generatePrivate(new DSAPrivateKeySpec(
				new BigInteger(1, key.x), new BigInteger(1, key.p), new BigInteger(1, key.q), new BigInteger(1, key.g)));
	}

	public static PublicKey toPublicKey(EllipticCurveKey key) throws GeneralSecurityException {
		// An ECParameterSpec curve marks an ECDSA key; any other curve is cast to
		// NamedParameterSpec and used for EdDSA.
		if (key.curve instanceof ECParameterSpec) {
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(key.w, (ECParameterSpec) key.curve));
		}
		return KeyFactory.getInstance("EdDSA").generatePublic(new EdECPublicKeySpec((NamedParameterSpec) key.curve, key.point));
	}

	public static PrivateKey toPrivateKey(EllipticCurveKey key) throws GeneralSecurityException {
		// Needs s for ECDSA or privateBytes for EdDSA; a holder made from a certificate without a
		// private key has these null.
		if (key.curve instanceof ECParameterSpec) {
			return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(key.s, (ECParameterSpec) key.curve));
		}
		return KeyFactory.getInstance("EdDSA").generatePrivate(new EdECPrivateKeySpec((NamedParameterSpec) key.curve, key.privateBytes));
	}
}
