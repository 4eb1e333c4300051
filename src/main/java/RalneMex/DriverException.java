/*
 * CoreException subtype that carries an SQL state, a message and an inner cause.
 */
package RalneMex;

public class DriverException extends CoreException {
   public DriverException(String sqlState, String errorMessage, Throwable innerException) {
      super(sqlState, errorMessage, innerException);
   }
}
