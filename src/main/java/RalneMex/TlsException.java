package RalneMex;

/**
 * Error of the TLS part: a failed digest, key or signature operation, or a refused input.
 */
public class TlsException extends DropboxException {

	public TlsException(int code, String message) {
		super(code, message);
	}

	public TlsException(Throwable cause, String message) {
		super(cause, message);
	}
}
