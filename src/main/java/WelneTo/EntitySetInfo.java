package WelneTo;

import java.util.Hashtable;
import java.util.Map;

/** An entity set (or a singleton) of the service. */
public class EntitySetInfo {
	public String name;
	/** The container-qualified name, e.g. default/customers. */
	public String qualifiedName;
	public EntityTypeDef type;
	/** The entity type, as the set's link: its name maps the type to the set. */
	public EntityTypeDef link;
	public boolean single;
	public boolean linkOnly;
	/** The targets of the navigation property bindings, by path. */
	public Map<String, String> aliasMap = new Hashtable<String, String>();
	public Annotations annotations = new Annotations();
}
