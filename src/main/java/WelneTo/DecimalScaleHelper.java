package WelneTo;

import java.sql.Types;
import java.util.Map;

/** The precision that a column of a SQL type has when the service gives none. */
public class DecimalScaleHelper {
	private final Map<Integer, Integer> precisions;

	/** @param precisions precisions by type code that replace the defaults, or null */
	public DecimalScaleHelper(Map<Integer, Integer> precisions) {
		this.precisions = precisions;
	}

	/**
	 * A precision configured for the type code wins over the built-in defaults. Any code without a
	 * default, DECIMAL included, gets 38.
	 */
	public int precisionFor(int typeCode) {
		if (precisions != null && precisions.containsKey(typeCode)) {
			return precisions.get(typeCode);
		}
		switch (typeCode) {
		case Types.TINYINT: return 3;
		case Types.SMALLINT: return 5;
		case Types.INTEGER: return 10;
		case Types.BIGINT: return 19;
		case Types.REAL: return 7;
		case Types.FLOAT: case Types.DOUBLE: return 15;
		default: return 38;
		}
	}
}
