package WelneTo;

/** A navigation property of an entity type. */
public class NavigationDef {
	public String navName;
	/** The target type, without Collection( ). */
	public String navType;
	public boolean isCollection;
	public boolean nullable = true;
	/** The namespace of navType when navType is not qualified (v2/v3). */
	public String namespace;
	public String entitySet;
	public String association;
}
