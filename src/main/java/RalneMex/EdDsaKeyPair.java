package RalneMex;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

/**
 * An Ed25519 or Ed448 key pair as raw bytes, whose public key is derived from the private one.
 */
class EdDsaKeyPair {
    byte[] privateKey;
    byte[] publicKey;
    private String curve = "Ed25519";

    /**
     * Selects the curve by its OID: 1.3.101.113 is Ed448, others Ed25519.
     */
    void setAlgorithm(String oid) {
        curve = oid.equals("1.3.101.113") ? "Ed448" : "Ed25519";
    }

    /**
     * Sets publicKey from privateKey. The JDK's generator takes the private key as the random
     * bytes it draws, and the public key is the tail of the encoded result.
     */
    void derivePublicKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(curve);
            generator.initialize(new NamedParameterSpec(curve), new SecureRandom() {
                @Override
                public void nextBytes(byte[] bytes) {
                    System.arraycopy(privateKey, 0, bytes, 0, bytes.length);
                }
            });
            byte[] spki = generator.generateKeyPair().getPublic().getEncoded();
            publicKey = Arrays.copyOfRange(spki, spki.length - privateKey.length, spki.length);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new DropboxException(ex, "Cannot derive the " + curve + " public key.");
        }
    }
}
