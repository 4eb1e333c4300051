package RalneMex;

/**
 * A statement on one table, built with the connection's SQL settings.
 */
public abstract class SqlStatement implements Cloneable {
   protected SqlTable table;
   protected SqlConfig config;

   protected SqlStatement(SqlConfig config) {
      this.config = config;
   }

   public abstract void prepare(DbConnection conn) throws Exception;

   public abstract SqlNodeList<SqlColumn> getColumns();
}
