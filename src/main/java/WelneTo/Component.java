package WelneTo;

/** A component value, or a list of sub-components. */
public class Component extends ComponentList {
	private String value = "";

	public boolean hasSubComponents() {
		return getCount() > 0;
	}

	public String getValue() {
		return value;
	}

	void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	public int getChildCount() {
		return getCount();
	}
}
