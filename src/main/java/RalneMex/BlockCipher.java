package RalneMex;

/**
 * A cipher made by CipherFactory, set up through CipherFactory's setters; init keys it and gives
 * the operation that runs it.
 */
public abstract class BlockCipher {
   /** 1 encrypts, 2 decrypts. */
   protected int direction = 1;
   /** 1 is CBC. */
   protected int mode = 1;
   /** Effective key bits, for ciphers that have them (RC2); 0 when unset. */
   protected int effectiveKeyBits;

   public abstract CipherOperation init(byte[] key, byte[] iv) throws Exception;
}
