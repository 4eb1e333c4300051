package RalneMex;

/**
 * An RSA key as unsigned big-endian bytes. A public key has only the modulus and public exponent;
 * the CRT fields are set only when the key had them.
 */
public class RsaKey {

	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;

	public byte[] primeP;
	public byte[] primeQ;
	public byte[] primeExponentP;
	public byte[] primeExponentQ;
	public byte[] crtCoefficient;
}
