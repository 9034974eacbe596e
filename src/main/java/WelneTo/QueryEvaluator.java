package WelneTo;

/** Evaluates in memory the parts of a query that the service does not answer. Declared here; filled with the SELECT job. */
public class QueryEvaluator {
}
