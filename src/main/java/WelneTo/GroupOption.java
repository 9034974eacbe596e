package WelneTo;

/** The HAVING condition of a grouped SELECT (its GROUP BY columns are DatabaseConnection.setRowFilter's). */
class GroupOption {
	final FilterExpr having;

	GroupOption(FilterExpr having) {
		this.having = having;
	}
}
