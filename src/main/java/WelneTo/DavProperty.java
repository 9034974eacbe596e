/*
 * Holds a namespace-qualified property with its type, format, value and size. The no-argument form
 * uses the "DAV:" namespace, empty strings and size zero, and only size has no setter.
 */
package WelneTo;

public class DavProperty extends PropertyBase {
	private String namespace;
	private String localName;
	private String type;
	private String format;
	private String value;
	private int size;

	public DavProperty() {
		this("DAV:", "", 0, "", "", "");
	}

	/**
	 * Note the argument order: size comes third, before type, format and value.
	 */
	public DavProperty(String ns, String localName, int size, String type, String format, String value) {
		this.namespace = ns;
		this.localName = localName;
		this.size = size;
		this.type = type;
		this.format = format;
		this.value = value;
	}

	public void setValue(String aValue) {
		this.value = aValue;
	}

	public void setLocalName(String aLocalName) {
		this.localName = aLocalName;
	}

	public void setNamespace(String aNamespace) {
		this.namespace = aNamespace;
	}

	public void setType(String aType) {
		this.type = aType;
	}

	public void setFormat(String aFormat) {
		this.format = aFormat;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
