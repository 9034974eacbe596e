package WelneTo;

/** Helpers of the HTML writer. */
public class HtmlUtils {
	/** A column name split at its prefix (rss:title). */
	public static class ColumnInfo {
		public String prefix;
		public String name;
	}

	public static ColumnInfo getColumnInfo(String column) {
		if (column == null) {
			return null;
		}
		ColumnInfo info = new ColumnInfo();
		int colon = column.indexOf(':');
		info.prefix = colon < 0 ? null : column.substring(0, colon);
		info.name = column.substring(colon + 1);
		return info;
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	/** The text with the entities of StringUtils.htmlEncode decoded. */
	public static String unescape(String s) {
		return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/** The text with each of the chars preceded by the escape char. */
	public static String escape(String s, char[] chars, char escape) {
		for (char c : chars) {
			s = s.replace(String.valueOf(c), escape + String.valueOf(c));
		}
		return s;
	}

	/** A path as the response refers to it: relative ones under the directory. */
	public static String resolvePath(ResponseContext context, String dir, String path) {
		return path.startsWith("/") ? path : (dir.endsWith("/") ? dir : dir + "/") + path;
	}

	/** The path with its . and .. steps resolved. */
	public static String normalizePath(String path) {
		return java.net.URI.create(path).normalize().getPath();
	}

	public static boolean hasFlag(String flag, ServiceRequest request) {
		return request != null && request.flags.contains(flag);
	}
}
