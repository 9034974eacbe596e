package WelneTo;

/** The name of an element: as written (d:c), its prefix, namespace URI and local name. */
public class QualifiedName {
	public String localName = "";
	public String namespaceUri = "";
	public String prefix = "";
	public String qualifiedName = "";

	public QualifiedName() {
	}

	public QualifiedName(String localName, String namespaceUri, String prefix, String qualifiedName) {
		this.localName = localName;
		this.namespaceUri = namespaceUri;
		this.prefix = prefix;
		this.qualifiedName = qualifiedName;
	}

	/** Whether a path step names this: the name as written, or the namespace URI, a slash and the local name. */
	public boolean matches(String name) {
		String uri = namespaceUri.endsWith("/") ? namespaceUri : namespaceUri + "/";
		return name.equals(qualifiedName) || namespaceUri.length() > 0 && name.equals(uri + localName);
	}
}
