package WelneTo;

/** A navigation property of an entity type. */
public class NavigationDef {
	public String navName;
	/** The target type, without Collection( ). */
	public String navType;
	public boolean isCollection;
	public boolean nullable = true;
}
