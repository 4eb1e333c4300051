package RalneMex;

import java.math.BigInteger;

/**
 * The Diffie-Hellman parameters of a key exchange.
 */
public class KeyExchangeParameters {

	/** The group's prime, as unsigned big-endian bytes. */
	public byte[] p;

	/**
	 * The bit length of the prime.
	 */
	public int getKeySize() {
		return new BigInteger(1, this.p).bitLength();
	}
}
