package RalneMex;

/**
 * Error of the driver's own code, with a code that names what failed.
 */
public class CoreException extends Exception {
   private String code;

   public CoreException(String code, String message) {
      this(code, message, null);
   }

   public CoreException(String code, String message, Throwable cause) {
      super(message, cause);
      this.code = code;
   }

   public String getCode() {
      return this.code;
   }
}
