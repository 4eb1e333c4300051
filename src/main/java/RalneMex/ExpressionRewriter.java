package RalneMex;

/**
 * Rewrites an expression the target cannot run into one it can.
 */
public interface ExpressionRewriter {
   boolean canRewrite(SqlElement element);

   SqlExpression rewriteIfAsCase(SqlElement element) throws Exception;
}
