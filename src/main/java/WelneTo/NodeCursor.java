/*
 * Builds a tree of XmlElement from a JSON or XML string and keeps a current element that every
 * getter reads. Callers set the format and input, call parse, then move with hasPath or setXPath;
 * until parse runs with buildTree on, current is null and the getters throw a
 * NullPointerException. reset drops the input and tree but keeps the format and buildTree.
 */
package WelneTo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses a document into a tree of XmlElement and moves over it by XPath (XmlElement.select). Format 3 is JSON (Gson): the
 * root is "json", members are elements of their name and array items are elements named [1], [2]...; any other format
 * is XML (the JDK's DOM parser).
 */
public class NodeCursor {
	/**
	 * Any other format value, including the default 0, parses as XML.
	 */
	public static final int FORMAT_JSON = 3;
	private String input;
	private int format;
	private boolean buildTree = true;
	private XmlElement root;
	private XmlElement current;

	/**
	 * Both arguments are ignored.
	 */
	public NodeCursor(Object owner, Object settings) {
	}

	public void reset() {
		input = null;
		root = current = null;
	}

	public void setBuildTree(boolean buildTree) {
		this.buildTree = buildTree;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setInput(String input) {
		this.input = input;
	}

	/** Parses the input; the tree is kept (at its root) when building trees, else the input is only checked. */
	public void parse() {
		XmlElement tree;
		if (format == FORMAT_JSON) {
			// Malformed JSON throws Gson's own exception here, not the IllegalArgumentException
			// used for XML.
			tree = fromJson(null, "json", JsonParser.parseString(input), 0);
		} else {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// Rejects any DOCTYPE, so such a document fails and is reported as unparsable.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(input)));
				tree = fromXml(null, doc.getDocumentElement(), 0);
			} catch (Exception e) {
				throw new IllegalArgumentException("The XML could not be parsed: " + e.getMessage(), e);
			}
		}
		// With buildTree off the tree is built and dropped; root stays null, so hasPath then
		// returns false.
		root = current = buildTree ? tree : null;
	}

	private static XmlElement fromJson(XmlElement parent, String name, JsonElement value, int depth) {
		XmlElement node = new XmlElement(parent, "", name, name, "", new Vector(), new Vector(), 0, depth, null, 0);
		node.userData = value;
		if (value.isJsonObject()) {
			for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
				node.appendChild(fromJson(node, member.getKey(), member.getValue(), depth + 1));
			}
		} else if (value.isJsonArray()) {
			int i = 0;
			for (JsonElement item : value.getAsJsonArray()) {
				// Pre-increment numbers items from one: the array [x, y] gives the children [1]
				// and [2].
				node.appendChild(fromJson(node, "[" + ++i + "]", item, depth + 1));
			}
		} else {
			// Scalars keep their string text; a JSON null becomes the text "null".
			node.text.append(value.isJsonNull() ? "null" : value.getAsString());
		}
		return node;
	}

	private static XmlElement fromXml(XmlElement parent, Element e, int depth) {
		Vector properties = new Vector();
		Vector namespaces = new Vector();
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			// The default declaration xmlns="u" has no prefix and is stored with ""; xmlns:p="u"
			// is stored with p, its local name.
			if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
				namespaces.add(new NamespaceDecl(a.getPrefix() == null ? "" : a.getLocalName(), a.getValue()));
			} else {
				properties.add(new XmlAttribute(valueOf(a.getPrefix()), a.getLocalName(), a.getValue()));
			}
		}
		XmlElement node = new XmlElement(parent, valueOf(e.getPrefix()), e.getTagName(), e.getLocalName(), valueOf(e.getNamespaceURI()),
				properties, namespaces, 0, depth, e.getOwnerDocument(), 0);
		node.userData = e;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				node.appendChild(fromXml(node, (Element) n, depth + 1));
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				// Text and CDATA pieces are joined, even around child elements; comments and
				// processing instructions are skipped.
				node.text.append(n.getNodeValue());
			}
		}
		return node;
	}

	private static String valueOf(String s) {
		return s == null ? "" : s;
	}

	private XmlElement find(String xpath) {
		// StringTokenizer skips empty segments, so "/a/b" and "a/b" give the same tokens.
		return root == null ? null : root.select(new StringTokenizer(xpath, "/"), true);
	}

	public boolean hasPath(String xpath) {
		XmlElement node = find(xpath);
		if (node != null) {
			// A failed lookup leaves current where it was.
			current = node;
		}
		return node != null;
	}

	public void setXPath(String xpath) {
		if (!hasPath(xpath)) {
			throw new IllegalArgumentException("No element at the XPath " + xpath + ".");
		}
	}

	public String getXPath() {
		return current.getPath();
	}

	public Vector getChildren() {
		return current.getChildList();
	}

	public int getChildCount() {
		return current.getChildCount();
	}

	public String getElementName() {
		return current.getQualifiedName();
	}

	public String getParentPath() {
		// The root has no parent, so it gives "".
		return current.getParent() == null ? "" : current.getParent().getPath();
	}

	public String getText() {
		return current.getText();
	}

	/** The current element with all under it: its JSON, or its XML. */
	public String getSubTree() {
		// JSON nodes hold a JsonElement, whose string form is its JSON text.
		if (!(current.userData instanceof Node)) {
			return String.valueOf(current.userData);
		}
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			// Only the element's markup is written, without an XML declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource((Node) current.userData), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
