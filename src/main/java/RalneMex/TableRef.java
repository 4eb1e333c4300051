/*
 * Holds the catalog and schema that qualify a table's name, which goes to SqlElement; both are
 * stored unchecked and may be null.
 */
package RalneMex;

/**
 * A table named in a FROM clause.
 */
public class TableRef extends SqlElement {
   private String catalog;
   private String schema;

   public TableRef(String catalog, String schema, String name) {
      super(name);
      this.catalog = catalog;
      this.schema = schema;
   }

   public String getCatalog() {
      return this.catalog;
   }

   public String getSchema() {
      return this.schema;
   }
}
