package WelneTo;

/** A function of a select list over the values of all rows (AVG), with the SQL types of the values. */
public interface AggregateFunction {
	String evaluate(String[] values, String[] dataTypes) throws ODataException;
}
