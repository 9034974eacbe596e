package WelneTo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * String helpers shared by the driver.
 */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static String defaultIfEmpty(String s, String value) {
		return isEmpty(s) ? value : s;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		// null equals only null.
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean areEqual(String a, String b) {
		return Objects.equals(a, b);
	}

	public static boolean isEqual(String a, String b) {
		return areEqual(a, b);
	}

	public static boolean contains(String s, String part, boolean ignoreCase) {
		if (s == null || part == null) {
			return false;
		}
		return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
	}

	/** Whether the array holds the value. */
	public static boolean contains(String[] values, String value, boolean ignoreCase) {
		for (String v : values) {
			if (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/** Replaces {0}, {1}... with the arguments. */
	public static String format(String pattern, Object... args) {
		String result = pattern;
		for (int i = 0; args != null && i < args.length; i++) {
			// Arguments are replaced in order, so text produced by an earlier argument is replaced
			// again: format("{0} {1}", "{1}", "x") gives "x x".
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	public static String formatAll(String pattern, String[] args) {
		return format(pattern, (Object[]) args);
	}

	public static String join(String separator, List<String> parts) {
		return String.join(separator, parts);
	}

	public static String join(String[] parts) {
		return String.join(",", parts);
	}

	public static String urlEncode(String s) {
		// null gives "".
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	public static String valueOf(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean toBoolean(String s, boolean defaultValue) {
		if (isEmpty(s)) {
			return defaultValue;
		}
		// Any other non-empty text is false, not the default: toBoolean("maybe", true) is false.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("on");
	}

	public static String toString(boolean b) {
		return b ? "true" : "false";
	}

	public static boolean parseBoolean(String s, boolean defaultValue) {
		return toBoolean(s, defaultValue);
	}

	public static int toInt(String s, int defaultValue) {
		try {
			// null and unreadable text both give the default, since the NullPointerException is
			// caught too; " 42 " gives 42.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long toLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static double toDouble(String s, double defaultValue) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static String getMessage(Throwable t) {
		// Falls back to toString() when the message is null or empty.
		return t == null ? "" : defaultIfEmpty(t.getMessage(), t.toString());
	}

	public static String getErrorMessage(Throwable t) {
		return getMessage(t);
	}

	public static void checkNotEmpty(String s, String message) throws ODataException {
		if (isEmpty(s)) {
			throw ErrorFactory.create(message);
		}
	}

	public static String[] split(String s, boolean trim, String separator, boolean removeEmpty) {
		List<String> parts = new ArrayList<String>();
		if (s != null) {
			int start = 0;
			while (true) {
				int end = s.indexOf(separator, start);
				// split("a,,b", false, ",", true) gives [a, b]; with removeEmpty false it gives
				// [a, "", b]. null gives an empty array.
				String part = s.substring(start, end < 0 ? s.length() : end);
				part = trim ? part.trim() : part;
				if (!(removeEmpty && part.isEmpty())) {
					parts.add(part);
				}
				if (end < 0) {
					break;
				}
				start = end + separator.length();
			}
		}
		return parts.toArray(new String[0]);
	}

	public static String[] split(String s, boolean trim, String separator) {
		return split(s, trim, separator, true);
	}

	public static String[] split(String s, boolean trim, char separator) {
		// Unlike the String overload, this one keeps empty parts.
		return split(s, trim, String.valueOf(separator), false);
	}

	public static String[] splitOn(String s, String separator) {
		return split(s, false, separator, false);
	}

	/** A name of letters, digits and underscores. */
	public static String toSimpleName(String name) {
		// Runs of other characters, underscores included, collapse into one underscore that is
		// then trimmed from both ends: "  My Table! " gives "My_Table". A name with nothing left
		// gives "_".
		String simple = name == null ? "" : name.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
		return simple.isEmpty() ? "_" : simple;
	}

	/** The name, or the name with the first free number appended, kept in the set when add is set. */
	public static String makeUnique(Set<String> used, String name, boolean add) {
		String unique = name;
		// The set is checked in lower case, and the case of the result is kept: "A" with {a, a_1}
		// gives "A_2".
		for (int i = 1; used.contains(unique.toLowerCase()); i++) {
			unique = name + "_" + i;
		}
		if (add) {
			used.add(unique.toLowerCase());
		}
		return unique;
	}

	/** Copies the values of one item into another; values already set stay unless overwrite is set. */
	public static void applySettings(ConnectionSettings from, ConnectionSettings to, boolean overwrite) throws ODataException {
		for (String name : from.getNames()) {
			// An empty value in the target counts as unset.
			if (overwrite || isEmpty(to.getValue(name))) {
				to.setValue(name, from.getValue(name));
			}
		}
	}

	/** Copies the text properties (resource, method...) into the settings, as applySettings does. */
	public static void applyProperties(Map<String, Object> from, ConnectionSettings to, boolean overwrite) throws ODataException {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			// Values that are not strings are skipped.
			if (e.getValue() instanceof String && (overwrite || isEmpty(to.getValue(e.getKey())))) {
				to.setValue(e.getKey(), (String) e.getValue());
			}
		}
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNumeric(String s) {
		// Has no sign or decimal point: "-1" is false. Character.isDigit also accepts non-ASCII
		// digits.
		return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/** The text with & < > " ' as entities, fit for HTML and XML; "" for null. */
	public static String htmlEncode(String s) {
		// & goes first so that the entities added afterwards are not escaped again.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** The name with its XML escapes (_xHHHH_) decoded. */
	public static String decodeXmlName(String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(name);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// quoteReplacement keeps a decoded $ or \ literal: _x0020_ gives a space.
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(sb).toString();
	}

	/** Whether the character may stand in a name as it is. */
	public static boolean isIdentifierChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/** A character as the XML escape of a name (_xHHHH_), the form decodeXmlName reads. */
	public static String encodeChar(int c) {
		// Pads to at least four hex digits: a space gives "_x0020_".
		return String.format("_x%04X_", c);
	}

	/** The key of a name without regard to case. */
	public static String normalizeName(String name) {
		return name == null ? null : name.toLowerCase();
	}

	/** The value of a log category that is given none (DEFAULT/Messages). */
	public static String defaultValue() {
		return "Messages";
	}

	/** The simple name of an object's class, as the source of its errors. */
	public static String getClassName(Object o) {
		return o.getClass().getSimpleName();
	}

	/** A date expression (Expression), checked against a clock; it may then be evaluated against another. */
	public static Expression parseExpression(String expr, ClockProvider clock, String timeZone) throws ODataException {
		return Expression.parse(expr, clock, timeZone);
	}

	/** The SHA-1 of a text, as hex. */
	public static String hash(String s) {
		try {
			// %040x pads to 40 hex digits, keeping leading zeros that BigInteger drops; signum 1
			// keeps the value positive.
			return String.format("%040x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static String newGuid() {
		// 32 hex characters with no dashes.
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
