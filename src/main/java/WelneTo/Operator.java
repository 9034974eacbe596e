package WelneTo;

/** The operator of a comparison, with its SQL text. */
public enum Operator {
	EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"), NOT_LIKE("NOT LIKE");

	private final String text;

	Operator(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The operator of a SQL text, null if none. */
	public static Operator of(String text) {
		for (Operator op : values()) {
			if (op.text.equalsIgnoreCase(text)) {
				return op;
			}
		}
		return text.equals("!=") ? NOT_EQUAL : null;
	}
}
