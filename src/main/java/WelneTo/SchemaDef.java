package WelneTo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** One Schema of a $metadata document: its types, and the entity sets of its container. */
public class SchemaDef {
	/**
	 * namespace and alias start empty, while container and actions start as null. entitySetsByType
	 * and assocByName are Hashtables, which take no null keys or values.
	 */
	public String namespace = "";
	public String alias = "";
	/** The name of the schema's entity container, null if it has none. */
	public String container;
	public Element element;
	/** The entity sets and singletons of the container. */
	public List<EntitySetInfo> entitySets = new ArrayList<EntitySetInfo>();
	/** The entity types by namespace-qualified name. */
	public Map<String, EntityTypeDef> types = new LinkedHashMap<String, EntityTypeDef>();
	/** The functions and actions, null if the schema declares none. */
	public List<FunctionDef> actions;
	/** The schema as the procedure listers read it (OperationModel.read). */
	public OperationModel procedureModel;
	/** The entity sets of the container by the qualified name of their entity type (the first set of a type). */
	public Map<String, EntitySetInfo> entitySetsByType = new Hashtable<String, EntitySetInfo>();
	/** The association sets by name, OData v2/v3 only. */
	public Map<String, AssociationSet> assocByName = new Hashtable<String, AssociationSet>();
}
