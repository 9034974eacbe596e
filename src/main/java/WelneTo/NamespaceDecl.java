package WelneTo;

/** A namespace declared on an element (xmlns:prefix="uri"; the prefix is empty for the default one). */
public class NamespaceDecl {
	private final String prefix;
	private final String uri;

	public NamespaceDecl(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}
}
