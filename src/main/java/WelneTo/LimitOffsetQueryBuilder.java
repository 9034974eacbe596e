/*
 * Query builder that, after the base limit handling, folds an inner statement's offset into the
 * enclosing statement's limit.
 */
package WelneTo;

public class LimitOffsetQueryBuilder extends QueryBuilder {
    public LimitOffsetQueryBuilder(Settings parsedSql) {
        super(parsedSql);
    }

    @Override
    protected LimitOption adjustLimit(Settings parsedSql, ExecContext paramMgr) throws Exception {
        SelectStatement selectStmt = (SelectStatement) super.adjustLimit(parsedSql, paramMgr);
        if (selectStmt == null) {
            return null;
        }
        // Runs only when the adjusted statement has a limit and the parsed statement has none
        // (-1).
        if (selectStmt.getLimit() > -1 && parsedSql.getStatement().getLimit() == -1) {
            int limitValue = selectStmt.getLimit();
            int offsetValue = selectStmt.getOffset();
            // 将偏移量并入外层语句的限制值
            if (offsetValue > -1 && limitValue > 0) {
                // E.g. offset 20 and limit 10 set the outer limit to 30, covering the rows skipped
                // by the offset plus the page; offset 0 still applies, limit 0 does not.
                Integer combinedLimit = Integer.valueOf(offsetValue + limitValue);
                TypedValue limitExpr = new TypedValue(ValueType.NUMBER, combinedLimit.toString());
                ((SelectStatement) selectStmt.getScope().getStatement()).setLimit(limitExpr);
            }
        }
        return selectStmt;
    }
}
