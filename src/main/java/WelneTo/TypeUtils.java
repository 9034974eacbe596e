package WelneTo;

/** Helpers of the $metadata writer. */
public class TypeUtils {
	/** Whether a column size gives no bound (empty, 0 or -1). */
	public static boolean isUnbounded(String size) {
		return StringUtils.toInt(size, -1) <= 0;
	}

	/** The name as an XML name: letters, digits and _ only, not starting with a digit. */
	public static String sanitizeName(String name) {
		String s = name.replaceAll("[^A-Za-z0-9_]", "_");
		return s.isEmpty() || Character.isDigit(s.charAt(0)) ? "_" + s : s;
	}
}
