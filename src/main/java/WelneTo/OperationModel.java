/*
 * Builds, per EDMX schema, the model the procedure listers read. read walks the schema element's
 * children once: it stores entity types, struct types and entity sets in a new OperationModel, and
 * appends one FunctionDef per callable name to schema.actions. It then links base types and entity
 * set types across all schemas read so far. Links still null are retried by each later read, so
 * the last read sees every schema then in metadata.schemas. groupByName, of and localName are
 * lookups over the result.
 */
package WelneTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/** A schema as the procedure listers read it: its functions and actions, and the types and entity sets they name. */
public class OperationModel {
	/**
	 * HttpMethod is read in this namespace, from the import or from the bound operation itself.
	 */
	private static final String METADATA_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	public List<EntitySetDef> entitySets = new ArrayList<EntitySetDef>();
	/** The entity types, and the complex, enumeration and definition types, by name. */
	public Map<String, ComplexType> entityTypes = new LinkedHashMap<String, ComplexType>();
	/**
	 * ComplexType elements become StructType, and EnumType and TypeDefinition elements become
	 * SimpleType. Each is keyed by its unqualified Name, and a later duplicate replaces the
	 * earlier one.
	 */
	public Map<String, StructType> structTypes = new LinkedHashMap<String, StructType>();

	/** Reads the schema's element into schema.actions and schema.procedureModel, then links the schemas read so far. */
	public static void read(Metadata metadata, SchemaDef schema) {
		// Set before parsing so that the link pass below also covers this schema.
		OperationModel model = schema.procedureModel = new OperationModel();
		for (Element e : EdmxParser.children(schema.element, null)) {
			String kind = e.getLocalName();
			if (kind.equals("EntityType")) {
				ComplexType type = new ComplexType();
				type.name = e.getAttribute("Name");
				type.isAbstract = "true".equals(e.getAttribute("Abstract"));
				type.baseTypeName = e.getAttribute("BaseType");
				// Key names from Key/PropertyRef let readProperties mark those properties
				// isDirect.
				List<String> keys = new ArrayList<String>();
				for (Element key : EdmxParser.children(e, "Key")) {
					for (Element ref : EdmxParser.children(key, "PropertyRef")) {
						keys.add(ref.getAttribute("Name"));
					}
				}
				readProperties(e, type.properties, keys);
				model.entityTypes.put(type.name, type);
			} else if (kind.equals("ComplexType") || kind.equals("EnumType") || kind.equals("TypeDefinition")) {
				StructType type = kind.equals("ComplexType") ? new StructType() : new SimpleType();
				type.name = e.getAttribute("Name");
				type.baseTypeName = e.getAttribute("BaseType");
				// No keys are passed, so no property of these types is isDirect.
				readProperties(e, type.properties, Collections.<String>emptyList());
				model.structTypes.put(type.name, type);
			} else if (kind.equals("Function") || kind.equals("Action")) {
				// Functions and actions go to schema.actions, not into this model.
				readOperation(e, schema);
			} else if (kind.equals("EntityContainer")) {
				for (Element set : EdmxParser.children(e, "EntitySet")) {
					EntitySetDef def = new EntitySetDef();
					def.name = set.getAttribute("Name");
					def.typeName = set.getAttribute("EntityType");
					model.entitySets.add(def);
				}
			}
		}
		// Only links that are still null are looked up. A base type or entity type declared in a
		// schema not yet read stays unset until a later read runs this pass again.
		for (SchemaDef s : metadata.schemas) {
			if (s.procedureModel == null) {
				continue;
			}
			for (ComplexType type : s.procedureModel.entityTypes.values()) {
				// A missing BaseType attribute reads as "", so types without one are skipped.
				if (type.baseType == null && !type.baseTypeName.isEmpty()) {
					type.baseType = BaseQueryConnection.findComplexType(metadata.schemas, type.baseTypeName);
				}
			}
			for (EntitySetDef set : s.procedureModel.entitySets) {
				if (set.entityType == null) {
					set.entityType = BaseQueryConnection.findComplexType(metadata.schemas, set.typeName);
				}
			}
		}
	}

	private static void readProperties(Element type, Vector<Property> properties, List<String> keys) {
		for (Element e : EdmxParser.children(type, null)) {
			if (e.getLocalName().equals("Property") || e.getLocalName().equals("NavigationProperty")) {
				Property prop = new Property();
				prop.name = e.getAttribute("Name");
				prop.type = e.getAttribute("Type");
				prop.isDirect = keys.contains(prop.name);
				// Navigation properties become Property too, flagged isNavigable, with their Type
				// kept as written, e.g. Collection(NAV.item).
				prop.isNavigable = e.getLocalName().equals("NavigationProperty");
				properties.add(prop);
			}
		}
	}

	/** A bound operation is called by its own name; an unbound one by the name of each import of it, and not at all without one. */
	private static void readOperation(Element op, SchemaDef schema) {
		boolean bound = "true".equals(op.getAttribute("IsBound"));
		List<Element> names = new ArrayList<Element>();
		if (bound) {
			names.add(op);
		} else {
			// Searches the whole document for FunctionImport or ActionImport elements, since the
			// local name is "Function" or "Action".
			for (Element imp : EdmxParser.descendants(op.getOwnerDocument().getDocumentElement(), op.getLocalName() + "Import")) {
				String target = imp.getAttribute(op.getLocalName());
				// The import's Function or Action attribute must be the name qualified by
				// namespace or alias; with namespace NAV, function GetX matches "NAV.GetX".
				if (target.equals(schema.namespace + "." + op.getAttribute("Name")) || target.equals(schema.alias + "." + op.getAttribute("Name"))) {
					names.add(imp);
				}
			}
		}
		// Each import gives its own FunctionDef under the import's name, all sharing the
		// operation's parameters and return type.
		for (Element named : names) {
			FunctionDef f = new FunctionDef();
			f.name = named.getAttribute("Name");
			f.bound = bound;
			f.action = op.getLocalName().equals("Action");
			f.httpMethod = named.getAttributeNS(METADATA_NS, "HttpMethod");
			for (Element p : EdmxParser.children(op, "Parameter")) {
				ParamDef param = new ParamDef();
				param.name = p.getAttribute("Name");
				param.type = p.getAttribute("Type");
				f.params.add(param);
			}
			// True only for a bound operation whose first parameter, the binding one, has a type
			// such as Collection(NAV.customer).
			f.bindsCollection = bound && f.params.size() > 0 && f.params.get(0).type.startsWith("Collection(");
			// With several ReturnType elements the last one wins, and with none returnType keeps
			// its default.
			for (Element r : EdmxParser.children(op, "ReturnType")) {
				f.returnType = r.getAttribute("Type");
			}
			if (schema.actions == null) {
				schema.actions = new ArrayList<FunctionDef>();
			}
			schema.actions.add(f);
		}
	}

	/** The functions and actions of the schema by name, the overloads of a name together. */
	public static Hashtable<String, List<FunctionDef>> groupByName(SchemaDef schema) {
		Hashtable<String, List<FunctionDef>> groups = new Hashtable<String, List<FunctionDef>>();
		// A schema without actions gives an empty table.
		for (FunctionDef f : schema.actions == null ? Collections.<FunctionDef>emptyList() : schema.actions) {
			// Overloads of one name share a list, in document order.
			groups.computeIfAbsent(f.name, k -> new ArrayList<FunctionDef>()).add(f);
		}
		return groups;
	}

	/** The model of the schema that declares a qualified name (by namespace or alias), null if none. */
	static OperationModel of(Vector<SchemaDef> schemas, String qualifiedName) {
		// The prefix is everything before the last dot: "NAV.customer" gives "NAV". With no dot it
		// is "", and the first schema in vector order whose namespace or alias matches wins.
		int dot = qualifiedName.lastIndexOf('.');
		String prefix = dot < 0 ? "" : qualifiedName.substring(0, dot);
		for (SchemaDef schema : schemas) {
			if (schema.procedureModel != null && (prefix.equals(schema.namespace) || prefix.equals(schema.alias))) {
				return schema.procedureModel;
			}
		}
		return null;
	}

	static String localName(String qualifiedName) {
		// With no dot, lastIndexOf gives -1, so the whole name is returned; "NAV.customer" gives
		// "customer".
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}
}
