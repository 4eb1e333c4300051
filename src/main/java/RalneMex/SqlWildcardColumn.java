package RalneMex;

/**
 * The * column, standing for all columns of the table.
 */
public class SqlWildcardColumn extends SqlColumn {
   public SqlWildcardColumn() {
      super("*");
   }
}
