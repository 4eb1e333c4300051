package RalneMex;

/**
 * Helpers for byte arrays.
 */
public class ByteUtils {
   /**
    * A copy of length bytes of b from offset.
    */
   public static byte[] copy(byte[] b, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(b, offset, result, 0, length);
      return result;
   }

   /**
    * The big-endian number in length bytes of b from offset.
    */
   public static int toInt(byte[] b, int offset, int length) {
      int value = 0;
      for (int i = 0; i < length; i++) {
         value = value << 8 | b[offset + i] & 0xff;
      }

      return value;
   }
}
