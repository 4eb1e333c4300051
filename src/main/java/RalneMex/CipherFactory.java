package RalneMex;

/**
 * Makes ciphers by name and sets them up.
 */
public class CipherFactory {
   /**
    * The cipher of the name, in any case; an unknown name fails.
    */
   public static BlockCipher create(String name) throws CryptoException {
      switch (name.toLowerCase()) {
         case "3des":
            return new JceBlockCipher("DESede");
         case "rc2":
            return new JceBlockCipher("RC2");
         case "chacha20-poly1305":
            return new ChaChaCipher();
         case "aes-gcm":
            return new AeadCipher();
         default:
            throw new CryptoException("Unknown cipher: " + name);
      }
   }

   /**
    * 1 encrypts, 2 decrypts.
    */
   public static void setDirection(BlockCipher cipher, int direction) {
      cipher.direction = direction;
   }

   /**
    * 1 is CBC.
    */
   public static void setMode(BlockCipher cipher, int mode) {
      cipher.mode = mode;
   }

   public static void setEffectiveKeyBits(BlockCipher cipher, int bits) {
      cipher.effectiveKeyBits = bits;
   }
}
