package RalneMex;

/**
 * A constant value, kept as its text.
 */
public class Literal extends SqlExpression {
   private ValueType type;

   public Literal(ValueType type, String value) {
      super(value);
      this.type = type;
   }
}
