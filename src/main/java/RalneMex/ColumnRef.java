package RalneMex;

/**
 * A column of a table, with the alias it is selected under.
 */
public class ColumnRef extends SqlExpression {
   private TableRef table;
   private String alias;

   public ColumnRef(TableRef table, String name, String alias) {
      super(name);
      this.table = table;
      this.alias = alias;
   }
}
