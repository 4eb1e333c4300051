package RalneMex;

/**
 * Name of a column and whether it belongs to the table's key.
 */
public class ColumnInfo {
   private String name;
   private boolean key;

   public ColumnInfo(String name, boolean key) {
      this.name = name;
      this.key = key;
   }

   public String getName() {
      return this.name;
   }

   public boolean isKey() {
      return this.key;
   }
}
