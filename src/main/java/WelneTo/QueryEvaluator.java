package WelneTo;

import java.util.Comparator;
import java.util.Map;

/**
 * Evaluates in memory the parts of a query that the service does not answer: the WHERE condition, ORDER BY,
 * OFFSET and LIMIT, COUNT(*) and the columns of the select list.
 */
public class QueryEvaluator {
	public static void apply(ResultRow result, SqlStatement statement) throws ODataException {
		apply(result, statement, false);
	}

	/** Evaluates the statement on the rows; when the service answered it whole (pushed), only its count and columns. */
	public static void apply(ResultRow result, SqlStatement statement, boolean pushed) throws ODataException {
		if (!pushed && statement.getWhere() != null) {
			result.getRows().removeIf(row -> !matches(statement.getWhere(), row));
		}
		if (!(statement instanceof SelectStatement)) {
			return;
		}
		SelectStatement select = (SelectStatement) statement;
		if (!select.getExpressions().isEmpty()) {
			try {
				new EvalScope(null, select.columnSet, select.getTableName()).apply(result, select);
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		Comparator<ItemAdapter> order = (a, b) -> 0;
		for (Map.Entry<String, Boolean> column : select.getOrderBy().entrySet()) {
			Comparator<ItemAdapter> by = (a, b) -> compare(a.getValue(column.getKey()), b.getValue(column.getKey()));
			order = order.thenComparing(column.getValue() ? by.reversed() : by);
		}
		if (!pushed) {
			result.getRows().sort(order);
			result.range(select.getOffset(), select.getLimit());
		}
		if (select.isCount()) {
			boolean counted = result.getRows().size() == 1 && result.getColumns().equals(java.util.List.of("count"));
			result.count("COUNT(*)", counted ? result.getRows().get(0).getValue("count") : String.valueOf(result.getRows().size()));
		} else if (!select.getColumns().isEmpty()) {
			result.setColumns(select.getColumns());
		}
	}

	/** Whether the row meets the condition; a comparison with NULL, or of a column the row lacks, is false. */
	public static boolean matches(ColumnRef condition, ItemAdapter row) {
		if (condition instanceof AndExpr) {
			AndExpr and = (AndExpr) condition;
			return and.getOperator() == LogicalOperator.And ? matches(and.getLeft(), row) && matches(and.getRight(), row)
					: matches(and.getLeft(), row) || matches(and.getRight(), row);
		}
		if (condition instanceof NotExpr) {
			return !matches(((NotExpr) condition).getFirst(), row);
		}
		EqualityExpr comparison = (EqualityExpr) condition;
		if (comparison instanceof TableQueryNode) {
			return ((LimitWrapper) comparison.getRight()).contains(valueOf(comparison.getLeft(), row));
		}
		String left = valueOf(comparison.getLeft(), row);
		String right = valueOf(comparison.getRight(), row);
		boolean isNull = comparison.getRight() instanceof TypedValue && ((TypedValue) comparison.getRight()).getType() == ValueType.NULL;
		if (isNull || left == null || right == null) {
			return isNull && (comparison.getOperator() == Operator.EQUAL) == (left == null);
		}
		switch (comparison.getOperator()) {
		case EQUAL: return compare(left, right) == 0;
		case NOT_EQUAL: return compare(left, right) != 0;
		case LESS: return compare(left, right) < 0;
		case LESS_EQUAL: return compare(left, right) <= 0;
		case GREATER: return compare(left, right) > 0;
		case GREATER_EQUAL: return compare(left, right) >= 0;
		default:
			String pattern = "(?is)" + right.replaceAll("[^%_]+", "\\\\Q$0\\\\E").replace("%", ".*").replace("_", ".");
			return left.matches(pattern) == (comparison.getOperator() == Operator.LIKE);
		}
	}

	private static String valueOf(ColumnRef term, ItemAdapter row) {
		if (term instanceof ExpressionColumn) {
			try {
				return EvalScope.valueOf(term, row);
			} catch (Exception e) {
				throw new IllegalStateException(StringUtils.getMessage(e), e);
			}
		}
		return term instanceof ColumnName ? row.getValue(((ColumnName) term).getName()) : term.getValue().asString(null);
	}

	/** Numbers compare as numbers, other values as text without regard to case; NULL comes first. */
	static int compare(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
