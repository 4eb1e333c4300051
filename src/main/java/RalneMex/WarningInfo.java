/*
 * Carries one statement warning's reason, SQL state, vendor code and underlying exception; the
 * constructor stores each argument unchanged, and the getters return it, with no setters.
 */
package RalneMex;

/**
 * A warning met while running a statement.
 */
public class WarningInfo {
   private String reason;
   private String sqlState;
   private int vendorCode;
   private Throwable innerException;

   /**
    * No argument is checked, so a null reason, state or cause comes back as null.
    */
   public WarningInfo(String reason, String sqlState, int vendorCode, Throwable innerException) {
      this.reason = reason;
      this.sqlState = sqlState;
      this.vendorCode = vendorCode;
      this.innerException = innerException;
   }

   public String getReason() {
      return this.reason;
   }

   public String getSqlState() {
      return this.sqlState;
   }

   public int getVendorCode() {
      return this.vendorCode;
   }

   public Throwable getInnerException() {
      return this.innerException;
   }
}
