package RalneMex;

/**
 * An expression selected under a column name.
 */
public class SelectColumn extends SqlElement {
   private SqlElement expression;

   public SelectColumn(String name, SqlElement expression) {
      super(name);
      this.expression = expression;
   }
}
