package RalneMex;

/**
 * A column named in a statement.
 */
public class SqlColumn {
   private String columnName;

   public SqlColumn(String columnName) {
      this.columnName = columnName;
   }

   public String getColumnName() {
      return this.columnName;
   }
}
