package WelneTo;

/** The base of the formatter functions (StyleSpanFunction, ExpressionEvaluator). */
public abstract class ParamFunction implements FunctionExpr {
}
