package RalneMex;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ChaCha20 stream, as SSH uses it for the packet length: a 32-byte key, a 12-byte nonce or an
 * 8-byte one (the sequence number, for which the counter's high word is zero) and a block counter.
 */
class LengthCipher {
   private Cipher stream = null;

   public void reset() {
      this.stream = null;
   }

   public void init(byte[] key, byte[] nonce, long counter) throws CryptoException {
      byte[] fullNonce = new byte[12];
      System.arraycopy(nonce, 0, fullNonce, 12 - nonce.length, nonce.length);
      try {
         this.stream = Cipher.getInstance("ChaCha20");
         this.stream.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(fullNonce, (int)counter));
      } catch (GeneralSecurityException ex) {
         throw new CryptoException("ChaCha20 setup failed: " + DropboxException.describe(ex), ex);
      }
   }

   /**
    * XORs the next bytes of the stream into buf, in place.
    */
   public void process(byte[] buf) throws CryptoException {
      try {
         this.stream.update(buf, 0, buf.length, buf, 0);
      } catch (GeneralSecurityException ex) {
         throw new CryptoException("ChaCha20 failed: " + DropboxException.describe(ex), ex);
      }
   }
}
