/*
 * Collects the text of a $metadata document, from parse calls or a file, in one buffer, and
 * getMetadata parses it as namespace-aware XML into a Metadata model. It works in passes: first
 * the entity, complex and enum types of each schema, then the entity sets and singletons of each
 * container, then base types and the complex types of properties, and last the Annotations blocks
 * that target sets. Text must be appended before getMetadata is called, and reset, release or
 * close empty the buffer.
 */
package WelneTo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads a $metadata (EDMX) document into the model of the service. */
public class EdmxParser extends ResponseHandler {
	/**
	 * valueOf takes the first of these attributes that is present, so an element carrying both
	 * Bool and String yields its Bool value.
	 */
	private static final String[] VALUE_ATTRIBUTES = { "Bool", "String", "EnumMember", "Int", "Decimal", "Path" };
	private final StringBuilder document = new StringBuilder();

	public EdmxParser(DataStore dataStore) {
	}

	/** The document says its own version; the one the client asked for is not needed to read it. */
	public void setODataVersion(String version) {
	}

	/** The document is always read as XML, and read whole. */
	public void setFormat(String format) {
	}

	public void setLoadComplete(boolean loadComplete) {
	}

	public void loadFile(String file) throws ODataException {
		try {
			// The whole file is appended to the buffer, so a file read after parse calls is
			// concatenated with their text.
			document.append(Files.readString(Path.of(file)));
		} catch (Exception e) {
			throw new ODataException("rsb:call", "Could not read the metadata file " + file + ": " + e.getMessage());
		}
	}

	@Override
	public void parse(String body) {
		// Chunks are only appended in the order they arrive; nothing is parsed until getMetadata.
		document.append(body);
	}

	@Override
	public void finish() {
	}

	public void release() {
		reset();
	}

	public void close() {
		reset();
	}

	public void reset() {
		document.setLength(0);
	}

	public Metadata getMetadata() throws ODataException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// A document with a DOCTYPE declaration fails here and surfaces as the ODataException
			// below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(document.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new ODataException("rsb:call", "The metadata document could not be read: " + e.getMessage());
		}
		Metadata metadata = new Metadata();
		// DOM getAttribute returns an empty string for a missing attribute, which holds for
		// Version and every attribute read below.
		metadata.version = root.getAttribute("Version");
		// Each complex or enum type is stored under both its namespace and its alias, so a
		// property can name it either way; a schema without an Alias adds a key such as
		// ".Address".
		Map<String, ComplexTypeDef> structured = new Hashtable<String, ComplexTypeDef>();
		for (Element element : descendants(root, "Schema")) {
			SchemaDef schema = new SchemaDef();
			schema.element = element;
			schema.namespace = element.getAttribute("Namespace");
			schema.alias = element.getAttribute("Alias");
			for (Element type : children(element, "EntityType")) {
				EntityTypeDef def = new EntityTypeDef();
				def.name = type.getAttribute("Name");
				def.namespace = schema.namespace;
				def.fullName = schema.namespace + "." + def.name;
				readProperties(type, def.properties);
				// keyRefs follows the order of the PropertyRef elements, which is the key order.
				for (Element key : children(type, "Key")) {
					for (Element ref : children(key, "PropertyRef")) {
						for (PropertyDef property : def.properties) {
							if (property.name.equals(ref.getAttribute("Name"))) {
								property.isKey = true;
								def.keyRefs.add(property);
							}
						}
					}
				}
				def.isMedia = "true".equals(type.getAttribute("HasStream"));
				if (type.hasAttribute("OpenType")) {
					def.annotations.put("OpenType", type.getAttribute("OpenType"));
				}
				for (Element nav : children(type, "NavigationProperty")) {
					NavigationDef navigation = new NavigationDef();
					navigation.navName = nav.getAttribute("Name");
					// Type="Collection(NS.Order)" gives isCollection true and navType NS.Order.
					navigation.isCollection = nav.getAttribute("Type").startsWith("Collection(");
					navigation.navType = elementType(nav.getAttribute("Type"));
					// Only a Nullable of "false" (in any case) makes it non-nullable; a missing
					// attribute leaves it nullable.
					navigation.nullable = !"false".equalsIgnoreCase(nav.getAttribute("Nullable"));
					def.navigations.add(navigation);
				}
				schema.types.put(def.fullName, def);
			}
			for (Element type : children(element, null)) {
				if (type.getLocalName().equals("ComplexType") || type.getLocalName().equals("EnumType")) {
					// An enum type becomes a PrimitiveRef, and readProperties finds no Property
					// elements under it, so its children list stays empty.
					ComplexTypeDef def = type.getLocalName().equals("EnumType") ? new PrimitiveRef() : new ComplexTypeDef();
					def.namespace = schema.namespace;
					def.name = type.getAttribute("Name");
					readProperties(type, def.children);
					def.emitEmpty = "true".equals(type.getAttribute("OpenType"));
					structured.put(schema.namespace + "." + def.name, def);
					structured.put(schema.alias + "." + def.name, def);
				}
			}
			metadata.schemas.add(schema);
			OperationModel.read(metadata, schema); // functions and actions
		}
		// Sets are read in a second pass, after every schema's types exist, so findType can
		// resolve a type declared in a later schema.
		for (SchemaDef schema : metadata.schemas) {
			for (Element container : children(schema.element, "EntityContainer")) {
				schema.container = container.getAttribute("Name");
				for (Element set : children(container, null)) {
					if (set.getLocalName().equals("EntitySet") || set.getLocalName().equals("Singleton")) {
						EntitySetInfo info = new EntitySetInfo();
						info.name = set.getAttribute("Name");
						info.qualifiedName = schema.container + "/" + info.name;
						info.single = set.getLocalName().equals("Singleton");
						// A Singleton names its type in Type, an EntitySet in EntityType; the type
						// is null when findType resolves nothing.
						info.type = info.link = findType(metadata, set.getAttribute(info.single ? "Type" : "EntityType"));
						for (Element binding : children(set, "NavigationPropertyBinding")) {
							info.aliasMap.put(binding.getAttribute("Path"), binding.getAttribute("Target"));
						}
						readAnnotations(set, info.annotations);
						schema.entitySets.add(info);
						if (info.type != null) {
							// When several sets share a type, the first one read stays mapped to
							// it.
							schema.entitySetsByType.putIfAbsent(info.type.fullName, info);
						}
					}
				}
			}
		}
		// base types, and the complex and enum types of the properties
		for (SchemaDef schema : metadata.schemas) {
			// Base types are linked only once all types are known; each derived type is added to
			// its base's derivedTypes.
			for (Element type : children(schema.element, "EntityType")) {
				EntityTypeDef def = schema.types.get(schema.namespace + "." + type.getAttribute("Name"));
				if (type.hasAttribute("BaseType")) {
					def.baseType = findType(metadata, type.getAttribute("BaseType"));
					def.baseType.derivedTypes.add(def);
				}
				for (PropertyDef property : def.properties) {
					// property.type already has Collection(...) removed; an Edm primitive finds no
					// entry and leaves complex null.
					property.complex = structured.get(property.type);
				}
			}
		}
		// A type stored under both namespace and alias is visited twice here, which only repeats
		// the same assignment.
		for (ComplexTypeDef def : structured.values()) {
			for (PropertyDef property : def.children) {
				property.complex = structured.get(property.type);
			}
		}
		// annotations kept apart from their target, e.g. <Annotations Target="NAV.default/customers">
		for (Element annotations : descendants(root, "Annotations")) {
			String target = annotations.getAttribute("Target");
			for (SchemaDef schema : metadata.schemas) {
				for (EntitySetInfo set : schema.entitySets) {
					// Target "NAV.default/customers" ends with ".default/customers" and so matches
					// the set whose qualifiedName is default/customers.
					if (target.endsWith("." + set.qualifiedName) || target.equals(set.qualifiedName)) {
						readAnnotations(annotations, set.annotations);
					}
				}
			}
		}
		return metadata;
	}

	/** The entity type of a qualified name (namespace or alias), null if the model has none. */
	public static EntityTypeDef findType(Metadata metadata, String qualifiedName) {
		// "NS.Customer" splits into prefix "NS" and name "Customer", and the lookup always uses
		// the schema's namespace even when the prefix was its alias. A name with no dot gives dot
		// -1 and prefix "", which matches the first schema without an Alias, and substring(0)
		// keeps the whole name.
		int dot = qualifiedName.lastIndexOf('.');
		String prefix = dot < 0 ? "" : qualifiedName.substring(0, dot);
		for (SchemaDef schema : metadata.schemas) {
			if (prefix.equals(schema.namespace) || prefix.equals(schema.alias)) {
				return schema.types.get(schema.namespace + "." + qualifiedName.substring(dot + 1));
			}
		}
		return null;
	}

	/** The type of the elements of Collection(type), else the type itself. */
	static String elementType(String type) {
		// 11 is the length of "Collection(", and the trailing ')' is dropped, so
		// "Collection(Edm.String)" becomes "Edm.String".
		return type.startsWith("Collection(") ? type.substring(11, type.length() - 1) : type;
	}

	/** The Property elements of a type (an enum type has none), with their facets and annotations. */
	static void readProperties(Element type, List<PropertyDef> properties) {
		for (Element element : children(type, "Property")) {
			PropertyDef property = new PropertyDef();
			property.name = element.getAttribute("Name");
			property.isCollection = element.getAttribute("Type").startsWith("Collection(");
			property.type = elementType(element.getAttribute("Type"));
			property.nullable = !"false".equalsIgnoreCase(element.getAttribute("Nullable"));
			property.size = element.getAttribute("MaxLength");
			// A missing Precision or Scale attribute is an empty string, for which -1 is passed as
			// the fallback.
			property.precision = StringUtils.toInt(element.getAttribute("Precision"), -1);
			property.scale = StringUtils.toInt(element.getAttribute("Scale"), -1);
			// The index is taken before the add, so the properties of a type are numbered 0, 1, 2
			// in document order.
			property.orderIndex = properties.size();
			for (Element child : children(element, "Annotation")) {
				TermAnnotation annotation = new TermAnnotation();
				annotation.name = child.getAttribute("Term");
				// Each kind is read from the attribute and from child elements alike; several
				// children of one kind are joined with spaces, e.g. two EnumMember elements "A/B"
				// and "C" give "A/B C".
				for (String kind : VALUE_ATTRIBUTES) {
					if (child.hasAttribute(kind)) {
						annotation.values.put(kind, child.getAttribute(kind));
					}
					for (Element value : children(child, kind)) {
						annotation.values.merge(kind, value.getTextContent().trim(), (a, b) -> a + " " + b);
					}
				}
				if (annotation.values.containsKey("EnumMember")) {
					// The space-separated enum members become separate flags.
					annotation.flags.addAll(Arrays.asList(annotation.values.get("EnumMember").trim().split("\\s+")));
				}
				property.annotations.add(annotation);
			}
			properties.add(property);
		}
	}

	static void readAnnotations(Element element, Annotations annotations) {
		for (Element child : children(element, "Annotation")) {
			Annotation annotation = new Annotation();
			annotation.term = child.getAttribute("Term");
			annotation.value = valueOf(child);
			// Records are searched at any depth, so nested records are flattened into the
			// annotation's one list.
			for (Element record : descendants(child, "Record")) {
				AnnotationRecord rec = new AnnotationRecord();
				for (Element value : children(record, "PropertyValue")) {
					AnnotationProperty property = new AnnotationProperty();
					property.name = value.getAttribute("Property");
					property.value = valueOf(value);
					rec.properties.add(property);
				}
				annotation.records.add(rec);
			}
			annotations.add(annotation);
		}
	}

	/** The value of an annotation or a property value: from its value attribute, else its text. */
	static String valueOf(Element element) {
		for (String name : VALUE_ATTRIBUTES) {
			if (element.hasAttribute(name)) {
				return element.getAttribute(name);
			}
		}
		// With no value attribute the trimmed text is used, which is empty for an element without
		// text.
		return element.getTextContent().trim();
	}

	/** The child elements with the local name, all of them when it is null. */
	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and other non-element nodes are skipped, and only direct children are
			// considered.
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static List<Element> descendants(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		// The "*" namespace matches the local name in any namespace, in document order and at any
		// depth below the parent.
		for (int i = 0; i < parent.getElementsByTagNameNS("*", localName).getLength(); i++) {
			list.add((Element) parent.getElementsByTagNameNS("*", localName).item(i));
		}
		return list;
	}
}
