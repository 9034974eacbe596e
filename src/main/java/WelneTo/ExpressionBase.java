package WelneTo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.List;

/**
 * A function of an expression, evaluated on each row: UPPER, LOWER, LENGTH, ABS, ROUND(x[, digits]), CONCAT and
 * COALESCE; and EXPR(operator, left, right), an operator (+ - * / ||) on two values (ExpressionFunction). A NULL
 * argument gives NULL, but CONCAT leaves it out and COALESCE gives its first other argument.
 */
public class ExpressionBase implements Operand {
	protected final ExpressionColumn column;
	private final String name;
	private final List<Operand> operands;

	public ExpressionBase(ExpressionColumn column, String name, List<Operand> operands) {
		this.column = column;
		this.name = name.toUpperCase();
		this.operands = operands;
	}

	public int getOperandCount() {
		return operands.size();
	}

	public Operand getOperand(int index) {
		return operands.get(index);
	}

	/** Text for the text functions, INTEGER for LENGTH, else the type of the first argument. */
	@Override
	public TypeInfo resolveResultType(EvalScope scope) throws Exception {
		return name.matches("UPPER|LOWER|CONCAT") ? TypeInfo.DEFAULT.create() : name.equals("LENGTH") ? new TypeInfo(Types.INTEGER, 12, 10, 0)
				: getOperand(0).resolveResultType(scope);
	}

	@Override
	public Object evaluateExpression(EvalScope scope, DbCursor cursor) throws Exception {
		Object[] args = new Object[operands.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = operands.get(i).evaluateExpression(scope, cursor);
		}
		// CONCAT and COALESCE take NULLs before the general rule below, which would give NULL for
		// a NULL first argument. CONCAT('a', NULL, 'b') gives "ab" and all-NULL gives "". COALESCE
		// gives its first non-null argument, or null when every argument is NULL.
		if (name.equals("CONCAT") || name.equals("COALESCE")) {
			StringBuilder sb = new StringBuilder();
			for (Object o : args) {
				if (o != null && name.equals("COALESCE")) {
					return o;
				}
				sb.append(o == null ? "" : EvalScope.text(o));
			}
			return name.equals("CONCAT") ? sb.toString() : null;
		}
		// args[0] is the operator text, and only a NULL value makes the result NULL. EXPR with any
		// other count falls to the switch, which gives its first argument.
		if (name.equals("EXPR") && args.length == 3) {
			return args[1] == null || args[2] == null ? null : operate(OperatorLookup.find((String) args[0]), args[1], args[2]);
		}
		if (args.length == 0 || args[0] == null) {
			return null;
		}
		String s = EvalScope.text(args[0]);
		switch (name) {
		case "EXPR": return args[0];
		case "UPPER": return s.toUpperCase();
		case "LOWER": return s.toLowerCase();
		case "LENGTH": return s.length();
		case "ABS": return DecimalUtils.parse(s).abs();
		// Digits default to 0, and HALF_UP makes ROUND(2.5) 3 and ROUND(-2.5) -3. Negative digits
		// round left of the point: 125 with -1 gives 1.3E+2.
		case "ROUND": return DecimalUtils.parse(s).setScale(args.length > 1 && args[1] != null ? DecimalUtils.parse(EvalScope.text(args[1])).intValue() : 0, RoundingMode.HALF_UP);
		default: throw new ODataException("393218", "The function [" + name + "] is not supported.");
		}
	}

	private static Object operate(Operator op, Object left, Object right) throws ODataException {
		if (op == Operator.CONCAT) {
			return EvalScope.text(left) + EvalScope.text(right);
		}
		BigDecimal a = DecimalUtils.parse(EvalScope.text(left));
		BigDecimal b = DecimalUtils.parse(EvalScope.text(right));
		switch (op) {
		case PLUS: return a.add(b);
		case MINUS: return a.subtract(b);
		case MULTIPLY: return a.multiply(b);
		default:
			if (b.signum() == 0) {
				throw new ODataException("393218", "Division by zero.");
			}
			// DECIMAL128 keeps 34 significant digits, so 1/3 gives 0.333… instead of throwing for
			// a non-terminating quotient.
			return a.divide(b, MathContext.DECIMAL128);
		}
	}
}
