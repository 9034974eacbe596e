package WelneTo;

/** An attribute of an element (XmlElement.properties): its prefix, local name and value. */
public class XmlAttribute {
	/**
	 * All fields are final, so an attribute does not change once made.
	 */
	private final String prefix;
	private final String name;
	private final String value;

	public XmlAttribute(String prefix, String name, String value) {
		this.prefix = prefix;
		this.name = name;
		this.value = value;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
