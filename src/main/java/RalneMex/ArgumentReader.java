package RalneMex;

/**
 * One setting request: "Name" reads the setting, "Name=Value" sets it.
 */
public class ArgumentReader {
   private String name;
   private String value;

   public ArgumentReader(String request) {
      int eq = request.indexOf('=');
      this.name = (eq < 0 ? request : request.substring(0, eq)).trim();
      this.value = eq < 0 ? null : request.substring(eq + 1);
   }

   public String getName() {
      return this.name;
   }

   /**
    * True when the request names the setting, in any case.
    */
   public boolean isNamed(String settingName) {
      return this.name.equalsIgnoreCase(settingName);
   }

   /**
    * True when the request reads the setting.
    */
   public boolean isGet() {
      return this.value == null;
   }

   public String getString() {
      return this.value;
   }

   /**
    * "True" or "False" in any case; other text is refused with 202.
    */
   public boolean getBool() {
      if ("true".equalsIgnoreCase(this.value.trim()) || "false".equalsIgnoreCase(this.value.trim())) {
         return "true".equalsIgnoreCase(this.value.trim());
      }
      throw new DropboxException(202, this.name + " must be True or False.");
   }

   /**
    * The value as a whole number; other text is refused with 202.
    */
   public int getInt() {
      try {
         return Integer.parseInt(this.value.trim());
      } catch (NumberFormatException e) {
         throw new DropboxException(202, this.name + " must be a number.");
      }
   }

   /**
    * The value as a whole number of any size; other text is refused with 202.
    */
   public long getLong() {
      try {
         return Long.parseLong(this.value.trim());
      } catch (NumberFormatException e) {
         throw new DropboxException(202, this.name + " must be a number.");
      }
   }
}
