package RalneMex;

/**
 * The private key of a PKCS#8 DSA key: the INTEGER x.
 */
class DsaPrivateKey extends IntegerElement {
}
