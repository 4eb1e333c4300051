package RalneMex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Helpers for byte arrays: copies, text forms and digests.
 */
public class ByteUtils {
   /**
    * A copy of the bytes; null stays null.
    */
   public static byte[] copy(byte[] data) {
      return data == null ? null : data.clone();
   }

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

   /**
    * Decodes text; encoding 1 is base64, whose line breaks are skipped.
    */
   public static byte[] decode(int encoding, byte[] text) {
      if (encoding != 1) {
         throw new DropboxException("Unknown encoding: " + encoding);
      }
      return Base64.getMimeDecoder().decode(text);
   }

   public static String decodeString(byte[] data, String charset) {
      return new String(data, Charset.forName(charset));
   }

   /**
    * The bytes in upper-case hex.
    */
   public static String format(byte[] data, int offset, int length) {
      return HexFormat.of().withUpperCase().formatHex(data, offset, offset + length);
   }

   /**
    * True when the bytes are not text: they hold a control character other than tab, CR and LF,
    * or a byte outside ASCII.
    */
   public static boolean isBinary(byte[] data) {
      for (byte b : data) {
         if (b < 0 || b == 127 || (b < 32 && b != 9 && b != 10 && b != 13)) {
            return true;
         }
      }
      return false;
   }

   /**
    * True when the hash is the SHA-1 (20 bytes) or SHA-256 (32 bytes) digest of the data; false
    * for no hash.
    */
   public static boolean matches(byte[] hash, byte[] data) {
      if (hash == null || (hash.length != 20 && hash.length != 32)) {
         return false;
      }
      try {
         return MessageDigest.isEqual(hash,
               MessageDigest.getInstance(hash.length == 20 ? "SHA-1" : "SHA-256").digest(data));
      } catch (NoSuchAlgorithmException ex) {
         throw new DropboxException(ex, DropboxException.describe(ex));
      }
   }

   /**
    * The file path that the bytes spell in UTF-8.
    */
   public static String pathOf(byte[] data) {
      return toText(data);
   }

   /**
    * The DER bytes in PEM form under the label, such as "CERTIFICATE".
    */
   public static byte[] toPem(byte[] der, String label) {
      String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
      return ("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n")
            .getBytes(StandardCharsets.US_ASCII);
   }

   public static String toText(byte[] data) {
      return new String(data, StandardCharsets.UTF_8);
   }
}
