package WelneTo;

import java.math.BigDecimal;
import java.math.MathContext;

/**
* an average aggregate
*/
public class AverageAggregate implements AggregateFunction {

	public AverageAggregate() {
		}
	
    @Override
    public String evaluate(String[] values, String[] dataTypes) throws ODataException {
        // Calculate the sum value.
        // NULLs are left out of the sum and of the count; with no value left the average is NULL
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // A non-null value always raises the count, even when it adds nothing to the sum.
                sum = sum.add(DecimalUtils.parse(values[i], BigDecimal.ZERO));
                count++;
            }
        }

        // DECIMAL128 lets a non-terminating quotient like 1/3 round instead of throwing. Values
        // "1", "2", null give 3 / 2 = 1.5.
        return count == 0 ? null : DecimalUtils.format(sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
    }
}
