package WelneTo;

/** The query that values are propagated in. */
public class EvaluationContext {
}
