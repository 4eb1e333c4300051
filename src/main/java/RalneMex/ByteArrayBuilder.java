package RalneMex;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes in memory; toByteArray gives what was written.
 */
public class ByteArrayBuilder extends ByteArrayOutputStream {

	public void writeByte(byte b) {
		this.write(b);
	}
}
