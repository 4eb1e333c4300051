/*
 * Serves a list of rows through a cursor, rowIndex, which starts at -1, before the first row. next
 * moves the cursor forward and tells whether it points at a row; getValue and isNull read the
 * current row through getValueAt; close moves the cursor to the end.
 */
package RalneMex;

import java.util.List;

/**
 * Reads a list of DataItem rows; each projected column gives the row's first value of the
 * attribute of that column's name.
 */
public class ListResultSetReader implements ResultSetReader {
   private Object context;
   private List<DataItem> rows;
   private ColumnInfo[] projection;
   private int rowIndex = -1;
   private WarningHandler warningHandler;

   public ListResultSetReader(Object context, List<DataItem> rows, ColumnInfo[] projection) {
      this.context = context;
      this.rows = rows;
      this.projection = projection;
   }

   @Override
   public boolean hasNext() {
      return this.rowIndex + 1 < this.rows.size();
   }

   @Override
   public boolean next() {
      // The cursor stops at size, so calling next again after the end keeps returning false. Trace
      // for two rows: 0 true, 1 true, 2 false, then 2 false.
      if (this.rowIndex < this.rows.size()) {
         ++this.rowIndex;
      }
      return this.rowIndex < this.rows.size();
   }

   @Override
   public boolean isNull(int column) throws Exception {
      return getValue(column) == null;
   }

   @Override
   public void close() {
      // After close, hasNext and next both return false.
      this.rowIndex = this.rows.size();
   }

   @Override
   public ColumnInfo[] getColumns() {
      return this.projection;
   }

   @Override
   public Object getValue(int column) throws Exception {
      return getValueAt(this.rowIndex, column);
   }

   @Override
   public Object getValueAt(int row, int column) throws Exception {
      // Takes value 0 of the attribute named by the projected column. getValue therefore needs
      // next to have returned true first.
      return this.rows.get(row).getAttribute(this.projection[column].getName(), 0);
   }

   @Override
   public int getRowIndex() {
      return this.rowIndex;
   }

   @Override
   public int getRowCount() {
      return this.rows.size();
   }

   @Override
   public void setWarningHandler(WarningHandler warningHandler) {
      this.warningHandler = warningHandler;
   }
}
