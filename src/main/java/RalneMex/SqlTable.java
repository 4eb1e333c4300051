package RalneMex;

/**
 * A table named in a statement.
 */
public class SqlTable {
   private String name;

   public SqlTable(String name) {
      this.name = name;
   }

   /**
    * The name between the quote characters, a quote inside it doubled.
    */
   public String getQuotedName(char quote) {
      String q = String.valueOf(quote);
      return q + this.name.replace(q, q + q) + q;
   }
}
