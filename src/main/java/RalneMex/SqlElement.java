package RalneMex;

/**
 * A named part of a parsed query.
 */
public abstract class SqlElement {
   private String name;

   protected SqlElement(String name) {
      this.name = name;
   }

   public String getName() {
      return this.name;
   }
}
