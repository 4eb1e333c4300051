package RalneMex;

/**
 * A private key as CryptoUtils imports it: its type (1 RSA, 2 DSA, 3 EC, 4 EdDSA) and its PKCS#8
 * encoding.
 */
class KeyMaterial {
    int keyType;
    byte[] privateKey;
}
