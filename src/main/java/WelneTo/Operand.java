package WelneTo;

/** A term of an expression evaluated on the rows: its value on the cursor's row, and its type. */
public interface Operand {
	Object evaluateExpression(EvalScope scope, DbCursor cursor) throws Exception;

	TypeInfo resolveResultType(EvalScope scope) throws Exception;
}
