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
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < values.length; i++) {
            sum = sum.add(DecimalUtils.parse(values[i], BigDecimal.ZERO));
        }

        return DecimalUtils.format(sum.divide(BigDecimal.valueOf(values.length), MathContext.DECIMAL128));
    }
}
