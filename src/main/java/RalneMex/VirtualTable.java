package RalneMex;

/**
 * Table whose rows the driver builds itself; execute gives them with the projected columns.
 */
abstract class VirtualTable {
   protected Object context;
   protected ColumnInfo[] projection;

   protected VirtualTable(Object context, ColumnInfo[] projection) {
      this.context = context;
      this.projection = projection;
   }

   public abstract ResultSetReader execute() throws Exception;
}
