package WelneTo;

import java.util.Vector;

/** A navigation of a column to another table: name=targetTable, ending in * when it gives many rows. */
public class Relationship {
	public String name;
	public String targetTable;
	/** 0: many, 1: one. */
	public int multiplicity = 1;

	/** The relationships of a comma-separated list. */
	public static Vector<Relationship> parse(String list) {
		Vector<Relationship> result = new Vector<Relationship>();
		for (String part : StringUtils.split(list, true, ",", true)) {
			Relationship rel = new Relationship();
			rel.name = part.substring(0, part.indexOf('='));
			rel.targetTable = part.substring(part.indexOf('=') + 1);
			if (rel.targetTable.endsWith("*")) {
				rel.targetTable = rel.targetTable.substring(0, rel.targetTable.length() - 1);
				rel.multiplicity = 0;
			}
			result.add(rel);
		}
		return result;
	}
}
