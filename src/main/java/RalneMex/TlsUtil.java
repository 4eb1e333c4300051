package RalneMex;

import java.nio.charset.StandardCharsets;

/**
 * Labels, context strings and small helpers of the TLS handshake.
 */
public class TlsUtil {

	public static final byte[] CLIENT_FINISHED_LABEL = "client finished".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] SERVER_FINISHED_LABEL = "server finished".getBytes(StandardCharsets.US_ASCII);

	/** The TLS 1.3 CertificateVerify context strings. */
	public static final byte[] CLIENT_VERIFY_CONTEXT = "TLS 1.3, client CertificateVerify".getBytes(StandardCharsets.US_ASCII);
	public static final byte[] SERVER_VERIFY_CONTEXT = "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII);

	/** The SSL 3.0 Finished senders, "CLNT" and "SRVR". */
	public static final byte[] SSL3_CLIENT_SENDER = { 0x43, 0x4C, 0x4E, 0x54 };
	public static final byte[] SSL3_SERVER_SENDER = { 0x53, 0x52, 0x56, 0x52 };

	private static final String[] HASH_NAMES = { "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

	/**
	 * The digest name of a signature scheme: the high byte names the hash (1 MD5 to 6 SHA-512),
	 * and the RSA-PSS schemes 0x0804 to 0x0806 and 0x0809 to 0x080B use SHA-256, SHA-384 and
	 * SHA-512. Ed25519, Ed448 and unknown schemes raise an alert.
	 */
	public static String getHashName(int signatureScheme) {
		int hash = signatureScheme >> 8;
		if (hash == 8) {
			int scheme = signatureScheme & 0xFF;
			hash = scheme >= 9 ? scheme - 5 : scheme;
		}
		if (hash < 1 || hash > 6) {
			throw new TlsAlertException(276, "Unsupported signature scheme " + signatureScheme);
		}
		return HASH_NAMES[hash - 1];
	}

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] joined = new byte[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
