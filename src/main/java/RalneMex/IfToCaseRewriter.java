/*
 * Rewrites an IF function call into a CASE function that keeps the same context: a null first
 * argument followed by the IF's arguments in order, so IF(c, a, b) becomes CASE(null, c, a, b).
 */
package RalneMex;

import java.util.Iterator;

final class IfToCaseRewriter implements ExpressionRewriter {
   @Override
   public SqlExpression rewriteIfAsCase(SqlElement if_function) throws Exception {
      SqlFunction function = (SqlFunction)if_function;
      ItemList case_args = new ItemList();
      // CASE without an operand: the IF arguments become WHEN/THEN/ELSE parts
      case_args.add(null);
      Iterator argIterator = function.getArguments().iterator();

      while(argIterator.hasNext()) {
         SqlExpression arg = (SqlExpression)argIterator.next();
         case_args.add(arg);
      }

      return new SqlFunction("CASE", function.getContext(), case_args);
   }

   @Override
   public boolean canRewrite(SqlElement element) {
      // The name match ignores case, so if(...) and If(...) also qualify.
      return element instanceof SqlFunction && StringUtil.equalsIgnoreCase("IF", element.getName());
   }
}
