package WelneTo;

/** The operator of a comparison, with its SQL text. */
public enum Operator {
	EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"), NOT_LIKE("NOT LIKE"),
	// the operators of expressions (OperatorLookup), which are no comparisons
	PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/"), CONCAT("||");

	private final String text;

	Operator(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The comparison of a SQL text, null if none. */
	public static Operator of(String text) {
		for (Operator op : values()) {
			if (op.ordinal() <= NOT_LIKE.ordinal() && op.text.equalsIgnoreCase(text)) {
				return op;
			}
		}
		return text.equals("!=") ? NOT_EQUAL : null;
	}
}
