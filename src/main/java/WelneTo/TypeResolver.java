package WelneTo;

import java.sql.Types;

/** The type of an operation on two values. */
public class TypeResolver {
	private static final int[] NUMBERS = { Types.DOUBLE, Types.FLOAT, Types.REAL, Types.DECIMAL, Types.NUMERIC, Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT };

	/** The wider of two number types; text when either is not a number. */
	public static int combineTypes(int left, int right) {
		int l = rank(left), r = rank(right);
		return l < 0 || r < 0 ? Types.VARCHAR : NUMBERS[Math.min(l, r)];
	}

	private static int rank(int type) {
		for (int i = 0; i < NUMBERS.length; i++) {
			if (NUMBERS[i] == type) {
				return i;
			}
		}
		return -1;
	}
}
