package RalneMex;

/**
 * Encrypts or decrypts the packets of a connection.
 */
interface PacketProcessor {
   /**
    * Whether the processor authenticates what it encrypts.
    */
   boolean isAead();

   /**
    * Runs len bytes of input from offset into output from outOffset and gives the bytes written.
    */
   int process(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception;

   /**
    * Runs the last bytes of the input and gives what is left to write.
    */
   byte[] finish(byte[] input, int offset, int len) throws Exception;

   int getBlockSize();

   int getTagSize();
}
