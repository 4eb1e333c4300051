package RalneMex;

/**
 * Gives the columns of a table.
 */
public interface MetadataSource {
   ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;
}
