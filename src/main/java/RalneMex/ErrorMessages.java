package RalneMex;

/**
 * Text of an error for the user.
 */
public class ErrorMessages {
   /**
    * The error's message, or its class name when it has none.
    */
   public static String format(Throwable error) {
      String message = error.getMessage();
      return message != null ? message : error.getClass().getSimpleName();
   }
}
