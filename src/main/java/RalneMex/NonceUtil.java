package RalneMex;

/**
 * Advances per-packet nonces.
 */
class NonceUtil {
   /**
    * Adds one to the big-endian counter in the last 8 bytes of the nonce (all of it when shorter),
    * as the invocation counter of RFC 5647 and the SSH sequence number advance.
    */
   public static void increment(byte[] nonce) {
      for (int i = nonce.length - 1; i >= Math.max(0, nonce.length - 8); i--) {
         if (++nonce[i] != 0) {
            break;
         }
      }
   }
}
