package WelneTo;

/** A navigation of an OData v2/v3 association, by role and property (the v4 documents this driver reads have none). */
public class AssocRef {
	public NavigationDef navigation;
	public String principalSet;
	public String dependentSet;
	public String fromRole;
	public String fromProperty;
	public String dependentProperty;
	public AssociationSet association;
}
