package RalneMex;

/**
 * A part of a query that gives a value.
 */
public abstract class SqlExpression extends SqlElement {
   protected SqlExpression(String name) {
      super(name);
   }
}
