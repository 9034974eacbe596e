/*
 * Walks an expression tree and records whether it calls a known scalar or aggregate function or
 * names a special predicate column. isSimple is true only when neither was seen.
 */
package WelneTo;

class SimpleQueryChecker extends ExpressionVisitor
{
  private boolean hasFunctionCall = false;
  private boolean hasSpecialPredicate = false;

  @Override
  protected ProcedureName visitFunction(ProcedureName node) throws Exception
  {
    // Qualified and wildcard function names are not checked and go to the base visit.
    if ((node != null) && (!node.isQualified()) && (!node.isWildcard()))
    {
      String name = node.getName();
      if ((FunctionRegistry.isScalarFunction(name)) || (FunctionRegistry.isAggregateFunction(name)))
      {
        this.hasFunctionCall = true;
        // A match returns without delegating to the base visit.
        return node;
      }
    }
    return super.visitFunction(node);
  }

  @Override
  protected ParamEntry visitExpression(ParamEntry node) throws Exception
  {
    if ((node instanceof ExpressionColumn))
    {
      ExpressionColumn column = (ExpressionColumn)node;
      String columnName = column.getName();
      if (FunctionRegistry.isSpecialPredicate(columnName))
      {
        this.hasSpecialPredicate = true;
        return node;
      }
    }
    return super.visitExpression(node);
  }

  /**
   * The flags are only ever set, so the answer covers everything this instance has visited.
   */
  public boolean isSimple()
  {
    return (!this.hasFunctionCall) && (!this.hasSpecialPredicate);
  }
}
