package WelneTo;

/** The operator of an expression's text (+ - * / ||), or of a comparison. */
public class OperatorLookup {
	public static Operator find(String text) {
		for (Operator op : Operator.values()) {
			if (op.getText().equalsIgnoreCase(text)) {
				return op;
			}
		}
		return null;
	}
}
