/*
 * Parses a comma-separated list into a set of enabled flags and answers lookups; both sides are
 * lowercased, so matching ignores case.
 */
package WelneTo;

import java.util.HashSet;
import java.util.Set;

/** The query normalizations turned on, from a list such as "+ResolveObjectNames,-Other". */
public class NormalizationFlags {
	private final Set<String> enabled = new HashSet<String>();

	public static NormalizationFlags parse(String list) {
		NormalizationFlags flags = new NormalizationFlags();
		for (String flag : StringUtils.split(list, true, ",", true)) {
			if (!flag.startsWith("-")) {
				// Entries starting with "-" are skipped, and a leading "+" is dropped:
				// "+ResolveObjectNames" is stored as "resolveobjectnames".
				flags.enabled.add(flag.replaceFirst("^\\+", "").toLowerCase());
			}
		}
		return flags;
	}

	public boolean isEnabled(String flag) {
		return enabled.contains(flag.toLowerCase());
	}
}
