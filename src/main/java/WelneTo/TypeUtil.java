package WelneTo;

import java.sql.Types;

/** The sizes of SQL types. */
public class TypeUtil {
	/** The largest precision of a DECIMAL, and the scale of one whose scale is not set (Scale="Variable"). */
	static final int MAX_PRECISION = 38, DEFAULT_SCALE = 18;

	public static boolean isPrecisionType(int type) {
		return type == Types.DECIMAL || type == Types.NUMERIC;
	}

	public static boolean isScaleType(int type) {
		return isPrecisionType(type);
	}

	/** {size, precision, scale} of a type: those given, else the type's own. */
	public static int[] computeSizes(Session session, int type, Integer length, Integer precision, Integer scale, boolean strict) {
		int p = precision != null && precision > 0 ? precision : isPrecisionType(type) ? MAX_PRECISION : type == Types.INTEGER ? 10 : type == Types.BIGINT ? 19 : 0;
		int s = scale != null && scale >= 0 ? scale : isScaleType(type) ? DEFAULT_SCALE : 0;
		return new int[] { length != null && length > 0 ? length : p > 0 ? p + 2 : -1, p, s };
	}
}
