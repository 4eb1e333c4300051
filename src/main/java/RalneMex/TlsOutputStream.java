package RalneMex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes handshake values to a stream in network byte order.
 */
public class TlsOutputStream extends DataOutputStream {

	public TlsOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the low 16 bits of value, high byte first.
	 */
	public void writeUInt16(int value) throws IOException {
		this.writeShort(value);
	}
}
