package WelneTo;

import java.math.BigDecimal;

/** Decimal numbers read from and written as text. */
public class DecimalUtils {
	/** The number of a text; the default for NULL or a text that is no number. */
	public static BigDecimal parse(String s, BigDecimal defaultValue) {
		try {
			return s == null ? defaultValue : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The number of a text; an error for one that is no number. */
	public static BigDecimal parse(String s) throws ODataException {
		BigDecimal d = parse(s, null);
		if (d == null) {
			throw new ODataException("393218", "[" + s + "] is not a number.");
		}
		return d;
	}

	/** The number without trailing zeros, without an exponent. */
	public static String format(BigDecimal d) {
		return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
	}
}
