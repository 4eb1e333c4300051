package RalneMex;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated cipher with additional data; by itself AES-GCM (key of 16, 24 or 32 bytes,
 * 12-byte nonce).
 */
class AeadCipher extends BlockCipher {
   protected byte[] key;
   protected byte[] nonce;
   protected byte[] aad = new byte[0];
   protected byte[] tag;
   protected int tagBits = 128;

   public void setKey(byte[] key) {
      this.key = key;
   }

   public void setNonce(byte[] nonce) {
      this.nonce = nonce;
   }

   public void setAad(byte[] aad) {
      this.aad = aad;
   }

   /**
    * The tag a decryption checks.
    */
   public void setTag(byte[] tag) {
      this.tag = tag;
   }

   public void setTagBits(int tagBits) {
      this.tagBits = tagBits;
   }

   public int getTagBits() {
      return this.tagBits;
   }

   @Override
   public CipherOperation init(byte[] key, byte[] nonce) throws Exception {
      this.setKey(key);
      this.setNonce(nonce);
      return this.direction == 2 ? this.getDecryptor() : this.getEncryptor();
   }

   /**
    * Encrypts under the key, nonce and additional data set; the tag is then given by getTag.
    */
   public CipherOperation getEncryptor() {
      return new CipherOperation() {
         private byte[] tag = null;

         @Override
         public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
            byte[] sealed = AeadCipher.this.crypt(true, ByteUtils.copy(data, offset, length));
            this.tag = Arrays.copyOfRange(sealed, length, sealed.length);
            return Arrays.copyOf(sealed, length);
         }

         @Override
         public byte[] getTag() {
            return this.tag;
         }
      };
   }

   /**
    * Decrypts under the key, nonce and additional data set, failing unless the tag set checks out.
    */
   public CipherOperation getDecryptor() {
      return new CipherOperation() {
         @Override
         public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
            byte[] sealed = Arrays.copyOf(ByteUtils.copy(data, offset, length), length + AeadCipher.this.tag.length);
            System.arraycopy(AeadCipher.this.tag, 0, sealed, length, AeadCipher.this.tag.length);
            return AeadCipher.this.crypt(false, sealed);
         }

         @Override
         public byte[] getTag() {
            return null;
         }
      };
   }

   /**
    * Encrypts data and gives the ciphertext followed by the tag, or decrypts ciphertext followed by
    * its tag and gives the plaintext.
    */
   protected byte[] crypt(boolean encrypt, byte[] data) throws Exception {
      Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
      gcm.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(this.tagBits, this.nonce));
      gcm.updateAAD(this.aad);
      return gcm.doFinal(data);
   }
}
