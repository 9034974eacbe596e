package WelneTo;

import java.util.Set;

/** The functions that the engine evaluates on the rows (ExpressionBase), its aggregates, and the special predicates of a WHERE. */
public class FunctionRegistry {
	private static final Set<String> SCALAR = Set.of("UPPER", "LOWER", "LENGTH", "ABS", "ROUND", "CONCAT", "COALESCE");
	private static final Set<String> SPECIAL = Set.of("EXISTS", "CONTAINS", "FREETEXT");

	public static boolean isScalarFunction(String name) {
		return SCALAR.contains(name.toUpperCase());
	}

	public static boolean isAggregateFunction(String name) {
		return aggregate(name) != null;
	}

	public static boolean isSpecialPredicate(String name) {
		return SPECIAL.contains(name.toUpperCase());
	}

	/** The aggregate of a name, null if none. */
	public static AggregateFunction aggregate(String name) {
		return name.equalsIgnoreCase("AVG") ? new AverageAggregate() : null;
	}
}
