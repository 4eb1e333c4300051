package RalneMex;

/**
 * Makes ciphers by name.
 */
public class CipherFactory {
   /**
    * The cipher of the given name, in any case; an unknown name fails.
    */
   public static BlockCipher create(String name) throws CryptoException {
      switch (name.toLowerCase()) {
         case "chacha20-poly1305":
            return new ChaChaCipher();
         case "aes-gcm":
            return new AeadCipher();
         default:
            throw new CryptoException("Unknown cipher: " + name);
      }
   }
}
