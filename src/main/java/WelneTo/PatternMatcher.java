package WelneTo;

import java.nio.file.FileSystems;
import java.nio.file.Paths;

/** Matches a file name against a mask with '*' and '?'. */
class PatternMatcher {
	static boolean matches(String name, String pattern) {
		return FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(Paths.get(name));
	}
}
