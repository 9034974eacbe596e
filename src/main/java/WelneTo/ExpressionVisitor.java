package WelneTo;

/**
 * Walks the terms of an expression tree. Each kind of term goes to its own method, which a subclass may override to
 * look at the term, or to replace it: a term replaced by null is dropped, and a condition whose parts change is rebuilt.
 */
public class ExpressionVisitor {
	/** The clause being visited. */
	protected ClauseType clauseType;

	/** Visits the condition of a clause; null when the whole of it was dropped. */
	public FilterExpr visitClause(ClauseType type, FilterExpr condition) throws Exception {
		clauseType = type;
		// A null condition matches none of the checks in visitTerm and comes back as null.
		return (FilterExpr) visitTerm(condition);
	}

	public ColumnRef visitTerm(ColumnRef term) throws Exception {
		if (term instanceof FilterExpr) {
			return simplifyExpression((FilterExpr) term);
		}
		if (term instanceof ColumnName) {
			return (ColumnRef) filterCondition((RowData) term);
		}
		return term instanceof ParamEntry ? visitExpression((ParamEntry) term) : term;
	}

	/** A function called by an expression. */
	protected ProcedureName visitFunction(ProcedureName node) throws Exception {
		return node;
	}

	/** An item of an expression: a function call (with its arguments) or a named condition. */
	protected ParamEntry visitExpression(ParamEntry node) throws Exception {
		// The results of visitFunction and of the visits of the arguments and target are not used,
		// so replacing them there looks at the node but leaves it unchanged.
		if (node instanceof ExpressionColumn) {
			visitFunction(new ProcedureName(node.getName()));
			for (ColumnRef param : ((ExpressionColumn) node).getParams()) {
				visitTerm(param);
			}
		} else if (node.getTarget() != node) {
			visitTerm(node.getTarget());
		}
		return node;
	}

	/** A column named by a condition. */
	protected RowData filterCondition(RowData condition) throws Exception {
		return condition;
	}

	/** A condition: NOT, AND/OR or a comparison, rebuilt when its parts change. */
	protected FilterExpr simplifyExpression(FilterExpr node) throws Exception {
		if (node instanceof NotExpr) {
			ColumnRef inner = visitTerm(((NotExpr) node).getFirst());
			return inner == ((NotExpr) node).getFirst() ? node : inner == null ? null : new NotExpr(inner);
		}
		if (node instanceof BinaryExpr) {
			ColumnRef left = visitTerm(((BinaryExpr) node).getLeft()), right = visitTerm(((BinaryExpr) node).getRight());
			// Identity, not equality: when both parts come back as the same objects, the node
			// itself is returned and nothing is rebuilt.
			if (left == ((BinaryExpr) node).getLeft() && right == ((BinaryExpr) node).getRight()) {
				return node;
			}
			if (node instanceof AndExpr) {
				// An AND/OR with one side dropped becomes its other side. Both sides dropped gives
				// null.
				return left == null ? (FilterExpr) right : right == null ? (FilterExpr) left : new AndExpr(left, ((AndExpr) node).getOperator(), right);
			}
			// Any other binary condition is dropped whole when either side is dropped.
			return left == null || right == null ? null : new EqualityExpr(left, ((EqualityExpr) node).getOperator(), right);
		}
		return node;
	}
}
