package RalneMex;

/**
 * Error met while building or formatting row data.
 */
public class ProcessingException extends CoreException {
   public ProcessingException(String code, String message) {
      super(code, message);
   }
}
