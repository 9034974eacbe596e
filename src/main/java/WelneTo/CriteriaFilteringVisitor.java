/*
 * Prunes filter conditions that the criteria clause cannot use, based on a column set kept per
 * table. filterCondition drops a column reference whose table has an entry in the map but whose
 * column is absent or not filterable, and simplifyExpression then rebuilds AND/OR and equality
 * nodes around the dropped parts.
 */
package WelneTo;

import java.util.Hashtable;

class CriteriaFilteringVisitor extends ExpressionVisitor {
    private final Hashtable<String, ColumnSetBuilder> criteriaMap;
    private final SortOption table;

    public CriteriaFilteringVisitor(Hashtable<String, ColumnSetBuilder> criteriaMap, SortOption table) {
        this.criteriaMap = criteriaMap;
        this.table = table;
    }

    @Override
    protected RowData filterCondition(RowData condition) throws Exception {
        // Only column names in the criteria clause are checked, and a table with no entry in the
        // map leaves its columns to the base class. The table name is normalized before the
        // lookup, so map keys must be stored in that same normalized form.
        if (ClauseType.CRITERIA == clauseType && condition instanceof ColumnName) {
            String tableName = StringUtils.normalizeName(table.getName());
            if (criteriaMap.containsKey(tableName)) {
                ColumnInfo col = criteriaMap.get(tableName).findColumn(condition.getName());
                if (col == null || !col.isFilterable()) {
                    return null;
                }
            }
        }
        return super.filterCondition(condition);
    }

    @Override
    protected FilterExpr simplifyExpression(FilterExpr node) throws Exception {
        if (node instanceof AndExpr) {
            AndExpr and = (AndExpr) node;
            ColumnRef left = visitTerm(and.getLeft());
            ColumnRef right = visitTerm(and.getRight());
            // A changed side means a term below was rewritten or dropped (null). An OR then goes
            // away whole, while for AND the surviving side stands alone; e.g. "A AND B" with B
            // dropped becomes just A.
            if (left != and.getLeft() || right != and.getRight()) {
                if (left == null || right == null) {
                    // an OR with a side dropped would keep fewer rows: drop the whole of it
                    if (and.getOperator() == LogicalOperator.Or)
                        return null;
                    if (left != null)
                        return (FilterExpr) left;
                    if (right != null)
                        return (FilterExpr) right;
                    return null;
                }

                return new AndExpr(left, and.getOperator(), right);
            }
            // When both sides are unchanged and are AND-ed comparisons on the same column name,
            // compared ignoring case, the first one whose operator is EQUAL is kept alone; e.g.
            // "Name = 'x' AND name > 'a'" becomes "Name = 'x'".
            if (and.getOperator() == LogicalOperator.And && (left instanceof EqualityExpr) && (right instanceof EqualityExpr)) {
                EqualityExpr leftEq = (EqualityExpr) left;
                EqualityExpr rightEq = (EqualityExpr) right;
                if ((leftEq.getLeft() instanceof ColumnName) && (rightEq.getLeft() instanceof ColumnName)) {
                    ColumnName leftCn = (ColumnName) leftEq.getLeft();
                    ColumnName rightCn = (ColumnName) rightEq.getLeft();
                    if (StringUtils.equalsIgnoreCase(leftCn.getName(), rightCn.getName())) {
                        if (leftEq.getOperator() == Operator.EQUAL) return leftEq;
                        if (rightEq.getOperator() == Operator.EQUAL) return rightEq;
                    }
                }
            }
            return and;
        }
        if (node instanceof EqualityExpr) {
            EqualityExpr eq = (EqualityExpr) node;
            ColumnRef left = visitTerm(eq.getLeft());
            ColumnRef right = visitTerm(eq.getRight());
            // An equality that loses either side is dropped, not rebuilt.
            if (left != eq.getLeft() || right != eq.getRight()) {
                if (left != null && right != null) {
                    return new EqualityExpr(left, eq.getOperator(), right);
                }
                return null;
            }
            return eq;
        }
        return super.simplifyExpression(node);
    }
}
