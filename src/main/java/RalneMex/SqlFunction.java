package RalneMex;

/**
 * A function call with its arguments, in the context of the query that holds it.
 */
public class SqlFunction extends SqlExpression {
   private Object context;
   private ItemList arguments;

   public SqlFunction(String name, Object context, ItemList arguments) {
      super(name);
      this.context = context;
      this.arguments = arguments;
   }

   public ItemList getArguments() {
      return this.arguments;
   }

   public Object getContext() {
      return this.context;
   }
}
