package RalneMex;

/**
 * The FROM clause of a select, naming its table.
 */
public class FromClause {
   private TableRef table;

   public FromClause(TableRef table) {
      this.table = table;
   }

   public TableRef getTable() {
      return this.table;
   }
}
