package RalneMex;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EdECPoint;

/**
 * An ECDSA or EdDSA key. curve is the ECParameterSpec of an ECDSA key, or the NamedParameterSpec
 * (Ed25519, Ed448) of an EdDSA key; the fields of the other kind stay null, and so do the private
 * fields of a public key.
 */
public class EllipticCurveKey {

	public AlgorithmParameterSpec curve;

	/** ECDSA: the private value s and the public point w. */
	public BigInteger s;
	public ECPoint w;

	/** EdDSA: the private key bytes and the public point. */
	public byte[] privateBytes;
	public EdECPoint point;
}
