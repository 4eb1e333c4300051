package RalneMex;

/**
 * Unchecked error of the client and crypto parts, with a numeric code.
 */
public class DropboxException extends RuntimeException {
   private int code;

   public DropboxException(String message) {
      this(0, message);
   }

   public DropboxException(int code, String message) {
      super(message);
      this.code = code;
   }

   public DropboxException(Throwable cause, String message) {
      this(cause, 0, message);
   }

   public DropboxException(Throwable cause, int code, String message) {
      super(message, cause);
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }

   /**
    * The error's message, or its class name when it has none.
    */
   public static String describe(Throwable error) {
      return ErrorMessages.format(error);
   }
}
