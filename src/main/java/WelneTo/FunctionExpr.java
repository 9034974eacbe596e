package WelneTo;

/** A formatter function: renders an expression with its parameters. */
public interface FunctionExpr {
	String render(String expr, String[] params) throws RequestException;
}
