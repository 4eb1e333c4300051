/*
 * Rewrites the top-level column list of a SELECT. When hidden columns are not shown and projection
 * is not skipped, plain SelectColumn items are dropped. If that leaves nothing, or the list was
 * already empty, one placeholder is added: the table's first key column from the MetadataSource,
 * else its first column, else the constant 1 as COLUMN0. Lists outside the COLUMNS clause, or
 * nested inside another clause, come back unchanged.
 */
package RalneMex;

import java.util.Iterator;

final class DefaultColumnAdder extends ClauseVisitor {
   private MetadataSource metadataSource;
   private SelectQuery queryRef;
   private boolean skipProjection;
   private boolean showHidden;

   public DefaultColumnAdder(SelectQuery query, boolean bShowHidden, MetadataSource m_metaSource) {
      this.queryRef = query;
      this.showHidden = bShowHidden;
      this.metadataSource = m_metaSource;
      // A FROM clause that has no table, or a table with no name, sets skipProjection, so
      // SelectColumn items are then kept as they are.
      if (query.getFromClause() != null && (query.getFromClause().getTable() == null || StringUtil.isNullOrEmpty(query.getFromClause().getTable().getName()))) {
         this.skipProjection = true;
      }

   }

   @Override
   protected <T> ItemList<T> processList(ItemList<T> list) throws Exception {
      if (this.currentClause != ClauseType.COLUMNS) {
         return list;
      } else if (!this.clauseStack.empty() && this.clauseStack.peek().clause != ClauseType.NONE) {
         return list;
      } else {
         boolean bModified = false;
         ItemList filtered_list = new ItemList();
         Iterator iter = list.iterator();

         while(iter.hasNext()) {
            Object c = iter.next();
            if (c instanceof SelectColumn && !this.showHidden && !this.skipProjection) {
               bModified = true;
            } else {
               filtered_list.add(c);
            }
         }

         // The list is rebuilt only when an item was dropped or the list was empty. For example,
         // [SelectColumn a, x] becomes [x] when x is not a SelectColumn, while [a] alone leaves
         // nothing and falls through to the placeholder.
         if (bModified || list.size() == 0) {
            if (filtered_list.size() > 0) {
               return filtered_list;
            } else {
               TableRef table = this.queryRef.getFromClause() == null ? null : this.queryRef.getFromClause().getTable();
               if (this.metadataSource == null || this.queryRef.getFromClause() == null) {
                  // With no metadata source or no FROM clause, the constant 1 as COLUMN0 keeps the
                  // column list from being empty.
                  filtered_list.add(new SelectColumn("COLUMN0", new Literal(ValueType.NUMBER, "1")));
                  return filtered_list;
               } else if (null == table) {
                  return filtered_list;
               } else {
                  ColumnInfo[] columns = this.metadataSource.getColumns(table.getCatalog(), table.getSchema(), table.getName());
                  SqlElement c = null;

                  // prefer a key column, else the first column, else a constant
                  for (ColumnInfo column : columns) {
                     if (column.isKey()) {
                        c = new ColumnRef(table, column.getName(), column.getName());
                        break;
                     }
                  }

                  if (c == null) {
                     if (columns.length > 0) {
                        c = new ColumnRef(table, columns[0].getName(), columns[0].getName());
                     } else {
                        c = new SelectColumn("COLUMN0", new Literal(ValueType.NUMBER, "1"));
                     }
                  }

                  filtered_list.add((T) c);
                  return filtered_list;
               }
            }
         } else {
            return list;
         }
      }
   }
}
