package RalneMex;

/**
 * A DSA key as unsigned big-endian bytes: the domain parameters p, q and g, and the private
 * value x or the public value y.
 */
public class DsaKey {

	public byte[] p;
	public byte[] q;
	public byte[] g;

	public byte[] x;
	public byte[] y;
}
