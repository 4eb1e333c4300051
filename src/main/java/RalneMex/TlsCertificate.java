package RalneMex;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.RSAKey;

/**
 * A certificate's keys: the public key, and the private key when this side holds it.
 */
public class TlsCertificate {

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * The pair's private key may be null for a certificate that is only verified against.
	 */
	public TlsCertificate(KeyPair keyPair) {
		this.publicKey = keyPair.getPublic();
		this.privateKey = keyPair.getPrivate();
	}

	/**
	 * Reads the entry alias of a key store: its certificate's public key and, when the entry has
	 * one, its private key.
	 */
	public TlsCertificate(KeyStore keyStore, String alias, char[] password) {
		try {
			this.publicKey = keyStore.getCertificate(alias).getPublicKey();
			this.privateKey = (PrivateKey) keyStore.getKey(alias, password);
		} catch (GeneralSecurityException ex) {
			throw new TlsException(ex, "Cannot read the key " + alias);
		}
	}

	/**
	 * 1 RSA, 2 DSA, 3 ECDSA, 4 EdDSA, 0 any other key.
	 */
	public int getKeyType() {
		Key key = this.publicKey != null ? this.publicKey : this.privateKey;
		if (key instanceof RSAKey) {
			return 1;
		} else if (key instanceof DSAKey) {
			return 2;
		} else if (key instanceof ECKey) {
			return 3;
		} else if (key instanceof EdECKey) {
			return 4;
		}
		return 0;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}
}
