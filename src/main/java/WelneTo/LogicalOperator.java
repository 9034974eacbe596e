package WelneTo;

/** How the two sides of an AndExpr are joined. */
public enum LogicalOperator {
	And, Or
}
