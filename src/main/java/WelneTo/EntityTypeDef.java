package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** An entity type of the service. */
public class EntityTypeDef {
	public String name;
	/** The namespace-qualified name. */
	public String fullName;
	public String namespace;
	public List<NavigationDef> navigations = new ArrayList<NavigationDef>();
	public List<PropertyDef> properties = new ArrayList<PropertyDef>();
	/** The properties of the Key, in order. */
	public List<PropertyDef> keyRefs = new ArrayList<PropertyDef>();
	public EntityTypeDef baseType;
	/**
	 * Filled in as each type that names this one as its BaseType is linked.
	 */
	public List<EntityTypeDef> derivedTypes = new ArrayList<EntityTypeDef>();
	/** HasStream: a media entity. */
	public boolean isMedia;
	/** Attributes of the type, e.g. OpenType. */
	public Map<String, String> annotations = new Hashtable<String, String>();
	/** The association navigations (AssocRef) by property, OData v2/v3 only. */
	public Map<String, Vector> refsByName = new Hashtable<String, Vector>();
	public Vector<String> propertyPaths = new Vector<String>();
}
