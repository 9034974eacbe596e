package WelneTo;

/** Rewrites a query that the in-memory evaluation cannot answer as it is (LimitOption.needsRewrite). */
class PlanRewriter {
	/** The query as the evaluation answers it: every statement of the SQL front end is answered as it is. */
	static Settings rewrite(Settings query, BaseQuery owner) {
		return query;
	}
}
