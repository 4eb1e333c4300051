package RalneMex;

/**
 * Error of a cipher: a bad key, nonce, tag or input.
 */
public class CryptoException extends Exception {
   public CryptoException(String message) {
      super(message);
   }

   public CryptoException(String message, Throwable cause) {
      super(message, cause);
   }
}
