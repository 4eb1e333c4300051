package RalneMex;

/**
 * Forward reader over the rows of a result; columns are numbered from 0.
 */
public interface ResultSetReader {
   boolean hasNext() throws Exception;

   boolean next() throws Exception;

   boolean isNull(int column) throws Exception;

   void close() throws Exception;

   ColumnInfo[] getColumns() throws Exception;

   Object getValue(int column) throws Exception;

   Object getValueAt(int row, int column) throws Exception;

   int getRowIndex();

   int getRowCount() throws Exception;

   void setWarningHandler(WarningHandler warningHandler);
}
