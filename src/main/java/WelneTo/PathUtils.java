package WelneTo;

import java.io.File;

/** Path helpers: a path under a base, and the base name and extension of a file name. */
public class PathUtils {
	public static String combine(String base, String path) {
		return new File(base, path).getPath();
	}

	public static String getBaseName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getExtension(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
