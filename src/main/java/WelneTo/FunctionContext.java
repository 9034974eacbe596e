package WelneTo;

/** One read or write of a component's property by name, e.g. XChildName[0] (an index in brackets) or XPath. */
public class FunctionContext {
	private final String name;
	private final int index;
	private final String value;

	/** A read when the value is null, else a write of the value. */
	public FunctionContext(String name, String value) {
		int b = name.indexOf('[');
		this.name = b < 0 ? name : name.substring(0, b);
		this.index = b < 0 ? -1 : Integer.parseInt(name.substring(b + 1, name.indexOf(']', b)).trim());
		this.value = value;
	}

	public boolean matches(String name) {
		return this.name.equalsIgnoreCase(name);
	}

	public String getName() {
		return name;
	}

	public boolean isGet() {
		return value == null;
	}

	public int getIndex() {
		return index;
	}

	public String getValue() {
		return value;
	}
}
