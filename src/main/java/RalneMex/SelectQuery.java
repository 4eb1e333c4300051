package RalneMex;

/**
 * A select with its column list, FROM clause and ORDER BY list; it can stand inside another
 * query's list as a subquery.
 */
public class SelectQuery extends SqlExpression {
   private ItemList<SqlElement> columns;
   private FromClause fromClause;
   private ItemList<SqlElement> orderBy;

   public SelectQuery(ItemList<SqlElement> columns, FromClause fromClause, ItemList<SqlElement> orderBy) {
      super("SELECT");
      this.columns = columns;
      this.fromClause = fromClause;
      this.orderBy = orderBy;
   }

   public ItemList<SqlElement> getColumns() {
      return this.columns;
   }

   public void setColumns(ItemList<SqlElement> columns) {
      this.columns = columns;
   }

   public FromClause getFromClause() {
      return this.fromClause;
   }

   public ItemList<SqlElement> getOrderBy() {
      return this.orderBy;
   }

   public void setOrderBy(ItemList<SqlElement> orderBy) {
      this.orderBy = orderBy;
   }
}
