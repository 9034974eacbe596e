/*
 * Passes calls on to StringUtils helpers and String.regionMatches under other method names.
 */
package WelneTo;

/** StringUtils under the name some callers use. */
public class StringUtil extends StringUtils {
	public static String nameOf(Object o) {
		return getClassName(o);
	}

	public static int parseInt(String s, int defaultValue) {
		return toInt(s, defaultValue);
	}

	/**
	 * Case-sensitive; false when either range runs past its string's end.
	 */
	public static boolean regionMatches(String a, int aOffset, String b, int bOffset, int length) {
		return a.regionMatches(aOffset, b, bOffset, length);
	}
}
