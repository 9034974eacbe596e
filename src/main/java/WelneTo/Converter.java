package WelneTo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/** Converts a value to a SQL type: numbers to that type (a decimal rounded to its scale), anything else to text. */
public class Converter {
	public Object convert(Object value, int type, int scale, Object format) throws ODataException {
		if (value == null) {
			return null;
		}
		String text = value.toString();
		switch (type) {
		case Types.DECIMAL: case Types.NUMERIC:
			return DecimalUtils.parse(text).setScale(scale, RoundingMode.HALF_UP);
		case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
			return DecimalUtils.parse(text).setScale(0, RoundingMode.DOWN).longValueExact();
		case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
			return DecimalUtils.parse(text).doubleValue();
		case Types.BOOLEAN: case Types.BIT:
			return Boolean.valueOf(text);
		default:
			return value instanceof BigDecimal ? DecimalUtils.format((BigDecimal) value) : text;
		}
	}
}
