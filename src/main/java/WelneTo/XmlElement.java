package WelneTo;

import java.util.StringTokenizer;
import java.util.Vector;
import org.w3c.dom.Document;

/**
 * An element of a parsed document. Its children form a doubly linked list from firstChild to
 * lastChild, and its attributes are XmlAttribute objects in properties.
 */
public class XmlElement extends XmlNodeBase {
	public Vector properties;
	StringBuffer text;
	Vector detachedChildren = new Vector();
	Vector namespaces;
	private XmlElement parent;
	private XmlElement firstChild;
	private XmlElement lastChild;
	private XmlElement previousSibling;
	private XmlElement nextSibling;
	private int childCount;
	private QualifiedName name;
	private boolean ownsName;
	Vector childrenCache;
	public Object userData = null;
	Document owner = null;
	int startOffset;
	int endOffset;
	int depth;
	int index;
	int line;

	/**
	 * An element with no parent, an empty name and empty attribute and namespace lists.
	 */
	public XmlElement() {
		this.text = new StringBuffer(16);
		this.namespaces = new Vector();
		this.properties = new Vector();
		this.name = new QualifiedName();
		this.ownsName = true;
	}

	/**
	 * The attribute and namespace vectors are kept as given, and the element makes its own
	 * QualifiedName.
	 */
	public XmlElement(XmlElement parent, String prefix, String qualifiedName, String localName, String namespaceUri, Vector properties, Vector namespaces, int startOffset, int depth, Document owner, int line) {
		this.text = new StringBuffer(16);
		this.parent = parent;
		this.name = new QualifiedName(localName, namespaceUri, prefix, qualifiedName);
		this.ownsName = true;
		this.properties = properties;
		this.namespaces = namespaces;
		this.startOffset = startOffset;
		this.depth = depth;
		this.owner = owner;
		this.line = line;
	}

	/**
	 * Shares the given QualifiedName (ownsName false) instead of making its own.
	 */
	XmlElement(XmlElement parent, QualifiedName name, Vector properties, Vector namespaces, int startOffset, int depth, Document owner, int line) {
		this.text = new StringBuffer(16);
		this.parent = parent;
		this.name = name;
		this.ownsName = false;
		this.properties = properties;
		this.namespaces = namespaces;
		this.startOffset = startOffset;
		this.depth = depth;
		this.line = line;
		this.owner = owner;
	}

	/**
	 * Compares by identity, over direct children only.
	 */
	public boolean hasChild(XmlElement child) {
		XmlElement n = this.firstChild;

		while (n != null) {
			if (child == n) return true;
			n = n.nextSibling;
		}

		return false;
	}

	public String getQualifiedName() {
		return this.name.qualifiedName;
	}

	public String getName() {
		return getQualifiedName();
	}

	/** Names an element made without a parser (FeedHolder's feed). */
	public void setName(String name) {
		this.name = new QualifiedName(name, "", "", name);
	}

	public String getPrefix() {
		return this.name.prefix;
	}

	public String getNamespaceUri() {
		return this.name.namespaceUri;
	}

	public String getLocalName() {
		return this.name.localName;
	}

	public String getPath() {
		String s = "";
		if (this.parent != null) {
			s = this.parent.getPath();
		}

		// Qualified names from the root down; for example, "/service/workspace".
		return s + "/" + this.getQualifiedName();
	}

	public XmlElement getParent() {
		return this.parent;
	}

	public void setParent(XmlElement aParent) {
		this.parent = aParent;
	}

	public int getChildCount() {
		return this.childCount;
	}

	/**
	 * The list is built once and reused until insertAfter, appendLast or removeChild clears it.
	 * Callers get the cached Vector itself.
	 */
	public Vector getChildList() {
		if (this.childrenCache == null) {
			this.childrenCache = new Vector(this.childCount);

			for (XmlElement n = this.firstChild; n != null; n = n.nextSibling) {
				this.childrenCache.add(n);
			}
		}

		return this.childrenCache;
	}

	public String resolveNamespace(String prefix) {
		for (int i = 0; i < this.namespaces.size(); i++) {
			NamespaceDecl ns = (NamespaceDecl) this.namespaces.get(i);
			// A declaration matches by its prefix or by its URI. A prefix found nowhere up to the
			// root gives "".
			if (ns.getPrefix().equals(prefix) || ns.getUri().equals(prefix)) {
				return ns.getUri();
			}
		}

		return this.parent != null ? this.parent.resolveNamespace(prefix) : "";
	}

	public XmlElement select(StringTokenizer st, boolean self) {
		XmlElement n = null;
		String elem = st.nextToken();
		String uri;
		if (elem.equals(".")) {
			n = this;
		} else if (elem.equals("..")) {
			n = this.parent;
		} else {
			int pos = 0;
			int index = 0;
			String expr = "";
			// The text between '[' and the next ']' is the predicate, and the rest is the name.
			if ((pos = elem.indexOf(91)) > -1) {
				expr = elem.substring(pos + 1, elem.indexOf(93, pos)).trim();
				elem = elem.substring(0, pos).trim();
			}

			// "p:name" becomes the namespace URI, with a '/' added if missing, followed by name.
			// An unknown prefix gives null.
			if ((pos = elem.indexOf(58)) != -1) {
				uri = this.resolveNamespace(elem.substring(0, pos).trim());
				if (uri.length() == 0) return null;
				if (!uri.endsWith("/")) {
					uri = uri + "/";
				}

				elem = uri + elem.substring(pos + 1).trim();
			}

			if (elem.length() > 0 && self) {
				if (!this.matchesName(elem)) {
					return null;
				}
			}

			// With no children, the predicate is ignored: a self step still keeps this element,
			// and a child step finds nothing.
			if (expr.length() > 0 && this.firstChild != null) {
				if (isNumeric(expr)) {
					index = parseNumber(expr);
					// The index counts from 1 and is checked against all children, not only those
					// of the name.
					if (index < 1 || index > this.childCount) {
						return null;
					}

					if (!self) {
						// Counts down over matching children, so [2] stops at the second match.
						// With fewer matches, n ends null.
						for (n = this.firstChild; n != null; n = n.nextSibling) {
							if (n.matchesName(elem)) {
								--index;
							}

							if (index == 0) {
								break;
							}
						}
					} else if (index != 1) {
						return null;
					}
				} else {
					String attributeName;
					String value;
					if (expr.startsWith("@")) {
						pos = -1;
						attributeName = "";
						value = null;
						// [@a=v] splits at the first '=' after the '@'. Quotes of the kind that
						// ends the value are stripped from both ends.
						if ((pos = expr.indexOf(61, 1)) > 1) {
							attributeName = expr.substring(1, pos).trim();
							++pos;
							while (expr.charAt(pos) == ' ') ++pos;
							int valueEnd = expr.length() - 1;
							char q = expr.charAt(valueEnd);
							if (q == '"' || q == '\'') {
								while (pos < valueEnd && expr.charAt(pos) == q) {
									++pos;
								}
							}

							q = expr.charAt(valueEnd);
							if (q == '"' || q == '\'') {
								while (valueEnd >= pos && expr.charAt(valueEnd) == q) {
									--valueEnd;
								}
							}

							value = expr.substring(pos, valueEnd + 1).trim();
						} else {
							// [@a] only tests that the attribute exists, because value stays null.
							attributeName = expr.substring(1).trim();
						}

						if (!self) {
							for (n = this.firstChild; n != null && (!n.matchesName(elem) || !n.hasProperty(attributeName, value)); n = n.nextSibling) {
							}
						} else if (!this.hasProperty(attributeName, value)) {
							return null;
						}
					} else {
						// Any other predicate gives null.
						if (!expr.startsWith("last()")) {
							return null;
						}

						index = 0;
						// [last()-k] skips k matching children back from the last; last()-1 is the
						// second to last, and last() alone is the last.
						if ((pos = expr.indexOf(45)) > -1) {
							uri = expr.substring(pos + 1).trim();
							if (!isNumeric(uri)) {
								return null;
							}

							index = parseNumber(uri);
						}

						for (n = this.lastChild; n != null; n = n.previousSibling) {
							if (n.matchesName(elem)) {
								if (index == 0) {
									break;
								}

								--index;
							}
						}
					}
				}
			} else if (!self) {
				for (n = this.firstChild; n != null && !n.matchesName(elem); n = n.nextSibling) {
				}
			}
		}

		// A self step stays on this element, whatever the predicate walked to.
		if (self) {
			n = this;
		}

		// Later tokens go on from the element found, and only the first step can be a self step.
		if (st.hasMoreTokens() && n != null) {
			return n.select(st, false);
		} else {
			return n;
		}
	}

	public boolean matchesName(String other) {
		// An empty name or "*" matches any element.
		return other.length() == 0 || other.equals("*") ? true : this.name.matches(other);
	}

	/**
	 * An empty string counts as numeric, so "last()-" works like last().
	 */
	private static boolean isNumeric(String s) {
		for (int i = 0; i < s.length(); ++i) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Digits only, as isNumeric checks; "12" gives 12.
	 */
	private static int parseNumber(String s) {
		int i = 0;

		for (int j = 0; j < s.length(); ++j) {
			i = i * 10 + (s.charAt(j) - 48);
		}

		return i;
	}

	/**
	 * A prefixed name "p:a" must also match the attribute's prefix. A null value matches any
	 * value.
	 */
	public boolean hasProperty(String aName, String aValue) {
		String prefix = "";
		int i;
		if ((i = aName.indexOf(58)) >= 0) {
			prefix = aName.substring(0, i);
			aName = aName.substring(i + 1);
		}

		for (i = 0; i < this.properties.size(); ++i) {
			XmlAttribute p = (XmlAttribute) this.properties.elementAt(i);
			if ((prefix.length() <= 0 || p.getPrefix().equals(prefix)) && p.getName().equals(aName) && (aValue == null || p.getValue().equals(aValue))) {
				return true;
			}
		}

		return false;
	}

	public void appendChild(XmlElement newChild) {
		newChild.parent = this;
		this.insertAfter(this.lastChild, newChild);
	}

	private void insertAfter(XmlElement ref, XmlElement child) {
		// A child that removeChild recorded as detached is not linked in again.
		if (this.detachedChildren.indexOf(child) != -1) {
			return;
		}

		++this.childCount;
		// Reached only when there are no children or no reference. When there are children,
		// appendLast links the child in at the front.
		if (this.firstChild == null || this.lastChild == null || ref == null) {
			this.appendLast(child);
			return;
		}

		XmlElement next = ref.nextSibling;
		ref.nextSibling = child;
		child.previousSibling = ref;
		child.nextSibling = next;
		// Inserted after the old last child, so it becomes the last.
		if (next == null) {
			this.lastChild = child;
		}

		this.childrenCache = null;
	}

	private void appendLast(XmlElement child) {
		if (this.firstChild == null) {
			this.lastChild = child;
			this.firstChild = child;
			child.nextSibling = null;
			child.previousSibling = null;
		} else {
			child.nextSibling = this.firstChild;
			this.firstChild.previousSibling = child;
			this.firstChild = child;
		}

		this.childrenCache = null;
	}

	public void removeChild(XmlElement toRemove) {
		// An element whose parent is another element is left alone.
		if (toRemove.parent != this) {
			return;
		}

		// A child that names this element as parent but is not linked in is recorded as detached,
		// so insertAfter will skip it.
		if (!this.hasChild(toRemove)) {
			this.detachedChildren.add(toRemove);
			return;
		}

		--this.childCount;
		XmlElement prev = toRemove.previousSibling;
		XmlElement next = toRemove.nextSibling;
		if (prev == null) {
			this.firstChild = next;
		} else {
			prev.nextSibling = next;
		}

		if (next == null) {
			this.lastChild = prev;
		} else {
			next.previousSibling = prev;
		}

		this.childrenCache = null;
	}

	public XmlElement getChildAt(int index) {
		XmlElement n;
		// Counts from 0. A negative index gives the first child, and an index past the end gives
		// null.
		for (n = this.firstChild; index-- > 0 && n != null; n = n.nextSibling) {
		}

		return n;
	}

	public String getText() {
		return this.text.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so sibling links, the child list and the name stay shared with
		// the original.
		return super.clone();
	}
}
