package WelneTo;

import java.util.ArrayList;
import java.util.List;

/** An entity type of the service. */
public class EntityTypeDef {
	public String name;
	/** The namespace-qualified name. */
	public String fullName;
	public String namespace;
	public List<NavigationDef> navigations = new ArrayList<NavigationDef>();
}
