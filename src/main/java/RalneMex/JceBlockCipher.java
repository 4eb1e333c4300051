package RalneMex;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher of the JDK ("DESede" or "RC2") in CBC mode with PKCS#5 padding.
 */
class JceBlockCipher extends BlockCipher {
    private final String algorithm;

    JceBlockCipher(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Keys the cipher; a 16-byte triple DES key is the two-key form K1 K2 K1, and RC2 takes the
     * effective key bits set.
     */
    @Override
    public CipherOperation init(byte[] key, byte[] iv) throws Exception {
        if (algorithm.equals("DESede") && key.length == 16) {
            key = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, key, 16, 8);
        }
        AlgorithmParameterSpec spec = algorithm.equals("RC2")
                ? new RC2ParameterSpec(effectiveKeyBits, iv)
                : new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        cipher.init(direction == 2 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                new SecretKeySpec(key, algorithm), spec);
        return new CipherOperation() {
            @Override
            public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
                return cipher.doFinal(data, offset, length);
            }

            @Override
            public byte[] getTag() {
                return null;
            }
        };
    }
}
