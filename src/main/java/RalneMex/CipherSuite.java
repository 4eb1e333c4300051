package RalneMex;

/**
 * A cipher suite, known by its standard name such as TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384.
 */
public class CipherSuite {

	public final String name;

	public CipherSuite(String name) {
		this.name = name;
	}

	/**
	 * The hash of the PRF and handshake digests, as TlsSecurityParameters.hashAlgorithm takes it:
	 * 0 (MD5 and SHA-1) before TLS 1.2; from TLS 1.2 on, 2 (SHA-384) for a suite named with
	 * SHA384, else 1 (SHA-256).
	 */
	public int getPrfHash(int protocolVersion) {
		if (protocolVersion < 771) {
			return 0;
		}
		return this.name.endsWith("_SHA384") ? 2 : 1;
	}

	/**
	 * True for the export suites, whose RSA key exchange is limited to 512 bits.
	 */
	public boolean isExportable() {
		return this.name.contains("_EXPORT");
	}
}
