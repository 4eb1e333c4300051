package RalneMex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B) of keys, IVs and MAC keys from a password.
 */
class Pkcs12KeyDerivation {
    private byte[] salt = Constants.NO_DATA;
    private byte[] password = Constants.NO_DATA;
    private String digest = "SHA1";

    void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Sets the digest by its JDK name, such as "SHA1" or "SHA-256".
     */
    void setDigest(String digest) {
        this.digest = digest;
    }

    /**
     * Sets the password, taken as UTF-16BE with a closing NUL; "\0" alone stands for the null
     * password, which has no bytes at all.
     */
    void setPassword(String password) {
        this.password = password.equals("\0") ? Constants.NO_DATA
                : (password + "\0").getBytes(StandardCharsets.UTF_16BE);
    }

    byte[] deriveKey(int iterations, int length) {
        return derive(1, iterations, length);
    }

    byte[] deriveIv(int iterations, int length) {
        return derive(2, iterations, length);
    }

    byte[] deriveMacKey(int iterations, int length) {
        return derive(3, iterations, length);
    }

    private byte[] derive(int id, int iterations, int length) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new DropboxException(ex, "Unknown digest: " + digest);
        }
        int u = md.getDigestLength();
        int v = u > 32 ? 128 : 64;
        byte[] d = new byte[v];
        Arrays.fill(d, (byte) id);
        int s = (salt.length + v - 1) / v * v;
        int p = (password.length + v - 1) / v * v;
        byte[] in = new byte[s + p];
        for (int i = 0; i < s; i++) {
            in[i] = salt[i % salt.length];
        }
        for (int i = 0; i < p; i++) {
            in[s + i] = password[i % password.length];
        }
        byte[] out = new byte[length];
        for (int off = 0; off < length; off += u) {
            md.update(d);
            byte[] a = md.digest(in);
            for (int r = 1; r < iterations; r++) {
                a = md.digest(a);
            }
            System.arraycopy(a, 0, out, off, Math.min(u, length - off));
            // each v-byte block of the input becomes block + A (repeated to v bytes) + 1
            for (int j = 0; j < in.length; j += v) {
                int carry = 1;
                for (int k = v - 1; k >= 0; k--) {
                    carry += (in[j + k] & 0xff) + (a[k % u] & 0xff);
                    in[j + k] = (byte) carry;
                    carry >>>= 8;
                }
            }
        }
        return out;
    }
}
