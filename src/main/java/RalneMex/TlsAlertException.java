package RalneMex;

/**
 * A TLS error that ends the handshake with an alert. getCode gives the alert code.
 */
public class TlsAlertException extends TlsException {

	public TlsAlertException(int alertCode, String message) {
		super(alertCode, message);
	}
}
