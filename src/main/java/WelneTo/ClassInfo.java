package WelneTo;

/** A class that a resolver or a type finder found. */
public class ClassInfo {
	public Class type;
}
