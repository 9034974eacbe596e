package WelneTo;

public class LimitOffsetQueryBuilder extends QueryBuilderBase {
    public LimitOffsetQueryBuilder(ParsedStatement parsedSql) {
        super(parsedSql);
    }

    @Override
    protected LimitOption adjustLimit(ParsedStatement parsedSql, ParameterManager paramMgr) throws Exception {
        SelectStatement selectStmt = (SelectStatement) super.adjustLimit(parsedSql, paramMgr);
        if (selectStmt == null) {
            return null;
        }
        if (selectStmt.getLimit() instanceof TypedValue && parsedSql.getClause(SqlKeyword.Limit) == null) {
            int limitValue = selectStmt.getLimitCount();
            int offsetValue = selectStmt.getOffsetCount();
            // 将偏移量并入外层语句的限制值
            if (offsetValue > -1 && limitValue > 0) {
                Integer combinedLimit = Integer.valueOf(offsetValue + limitValue);
                TypedValue limitExpr = new TypedValue(new LiteralValue(4, combinedLimit, null));
                ((SelectStatement) selectStmt.getScope().getStatement()).setLimit(limitExpr);
            }
        }
        return selectStmt;
    }
}
