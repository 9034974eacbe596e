/*
 * Defines a base for evaluators that compute a result from a value and its position among a count
 * of records. Subclasses implement evaluate and read the column descriptor and the two type infos
 * set by init, plus the flag set by setEnabled. The static helpers return a newly created default
 * type when the property is null, and listContains matches a word against comma-separated items.
 */
package WelneTo;

public abstract class AbstractEvaluator {
	protected TypeInfo primary;
	protected TypeInfo secondary;
	protected ColumnInfo descriptor;
	protected boolean enabled;

	protected void init(ColumnInfo descriptor, TypeInfo secondary, TypeInfo primary) {
		this.descriptor = descriptor;
		this.secondary = secondary;
		this.primary = primary;
	}

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract Object evaluate(Object value, int recordIndex, int recordCount) throws ODataException;

	protected static TypeInfo getPrimary(DbInfo property) {
		if (property != null)
			return property.getPrimaryType();
		else
			return TypeInfo.DEFAULT.create();
	}

	protected static TypeInfo getSecondary(DbInfo property) {
		if (property != null)
			return property.getSecondaryType();
		else
			return TypeInfo.DEFAULT.create();
	}

	// Checks whether word is one of the comma-separated items of list, ignoring surrounding spaces.
	protected static boolean listContains(String list, String word) {
		if ((StringUtil.isNullOrEmpty(list)) || (StringUtil.isNullOrEmpty(word))) {
			return false;
		}
		for (int lstart = 0; lstart < list.length();) {
			int lend = list.indexOf(",", lstart);
			if (lend == -1) {
				lend = list.length();
			}
			int realend = lend - 1;
			while (lstart < lend && list.charAt(lstart) == ' ') {
				lstart++;
			}
			while (realend >= lstart && list.charAt(realend) == ' ') {
				realend--;
			}
			// An item whose trimmed length differs from word is skipped before comparing, so "bc"
			// never matches "bcd"; in "a, bc ,d" the middle item trims to "bc" and matches.
			if (word.length() - 1 != realend - lstart) {
				lstart = lend + 1;
				continue;
			}
			if (StringUtil.regionMatches(word, 0, list, lstart, word.length())) {
				return true;
			}
			lstart = lend + 1;
		}
		return false;
	}
}
