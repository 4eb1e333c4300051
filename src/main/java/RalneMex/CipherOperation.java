package RalneMex;

/**
 * One keyed run of a cipher over a whole message.
 */
public interface CipherOperation {
   /**
    * Encrypts or decrypts the bytes and gives the result; a decryption whose tag or padding does
    * not check out fails.
    */
   byte[] doFinal(byte[] data, int offset, int length) throws Exception;

   /**
    * The authentication tag of the last encryption of an AEAD cipher; null for other ciphers.
    */
   byte[] getTag();
}
