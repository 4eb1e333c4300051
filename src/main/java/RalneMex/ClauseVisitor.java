package RalneMex;

import java.util.Stack;

/**
 * Walks the clauses of a select and hands each list to processList, putting back the list it
 * returns. A subquery inside a list is walked first, with the clause that holds it pushed on
 * clauseStack; the outermost query is walked under a NONE entry.
 */
abstract class ClauseVisitor {
   protected ClauseType currentClause = ClauseType.NONE;
   protected Stack<ClauseEntry> clauseStack = new Stack<ClauseEntry>();

   /**
    * The clause a query is walked inside.
    */
   protected static class ClauseEntry {
      public final ClauseType clause;

      ClauseEntry(ClauseType clause) {
         this.clause = clause;
      }
   }

   protected abstract <T> ItemList<T> processList(ItemList<T> list) throws Exception;

   public void visit(SelectQuery query) throws Exception {
      ClauseType outer = this.currentClause;
      this.clauseStack.push(new ClauseEntry(outer));
      try {
         query.setColumns(visitList(ClauseType.COLUMNS, query.getColumns()));
         query.setOrderBy(visitList(ClauseType.ORDER_BY, query.getOrderBy()));
      } finally {
         this.clauseStack.pop();
         this.currentClause = outer;
      }
   }

   private <T> ItemList<T> visitList(ClauseType clause, ItemList<T> list) throws Exception {
      if (list == null) {
         return null;
      }
      for (T item : list) {
         if (item instanceof SelectQuery) {
            this.currentClause = clause;
            visit((SelectQuery) item);
         }
      }
      this.currentClause = clause;
      return processList(list);
   }
}
