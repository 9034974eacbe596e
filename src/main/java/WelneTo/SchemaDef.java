package WelneTo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** One Schema of a $metadata document: its types, and the entity sets of its container. */
public class SchemaDef {
	public String namespace = "";
	public String alias = "";
	/** The name of the schema's entity container, null if it has none. */
	public String container;
	public Element element;
	/** The entity sets and singletons of the container. */
	public List<EntitySetInfo> columnRefs = new ArrayList<EntitySetInfo>();
	/** The entity types by name. */
	public Map<String, EntityTypeDef> types = new LinkedHashMap<String, EntityTypeDef>();
}
