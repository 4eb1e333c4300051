package RalneMex;

/**
 * The cipher suite and key material of one direction of a TLS connection. A new state has the
 * initial suite TLS_NULL_WITH_NULL_NULL and no keys.
 */
public class ConnectionState {

	public CipherSuite cipherSuite = new CipherSuite("TLS_NULL_WITH_NULL_NULL");

	public byte[] clientWriteKey;
	public byte[] serverWriteKey;
	public byte[] iv;
	public byte[] macSecret;

	public void setKeys(byte[] clientWriteKey, byte[] serverWriteKey) {
		this.clientWriteKey = clientWriteKey;
		this.serverWriteKey = serverWriteKey;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public void setMacSecret(byte[] macSecret) {
		this.macSecret = macSecret;
	}

	/**
	 * True once setKeys has given the state both write keys.
	 */
	public boolean isReady() {
		return this.clientWriteKey != null && this.serverWriteKey != null;
	}
}
