package WelneTo;

/** Reads a boolean setting. */
public class BooleanUtils {
	public static boolean parse(String value) {
		return StringUtils.toBoolean(value, false);
	}
}
