package WelneTo;

/** The rules of one data element of a segment: its id, whether it is required, its maximum length, numeric or not. */
public class ElementSchema {
	private final String id;
	final boolean required;
	final int maxLength;
	final boolean numeric;

	public ElementSchema(String id, boolean required, int maxLength, boolean numeric) {
		this.id = id;
		this.required = required;
		this.maxLength = maxLength;
		this.numeric = numeric;
	}

	public String getId() {
		return id;
	}

	public boolean matches(ElementSchema other) {
		return other != null && id.equals(other.id);
	}
}
