/*
 * Splits one setting at its first '=' into a trimmed name and an untrimmed value, so "a = b=c"
 * gives name "a" and value " b=c". With no '=' the value is null, which marks a read.
 */
package WelneTo;

/** One request of a component's config: "Name" reads the property, "Name=value" sets it. */
public class PropertyAccess {
	private final String name;
	private final String value;

	public PropertyAccess(String setting) {
		int eq = setting.indexOf('=');
		name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
		value = eq < 0 ? null : setting.substring(eq + 1);
	}

	public String getName() {
		return name;
	}

	public boolean isNamed(String other) {
		return name.equalsIgnoreCase(other);
	}

	public boolean isGet() {
		return value == null;
	}

	public String getString() {
		return value;
	}

	public boolean getBoolean() {
		// Call only on a write request, since the value is null for a read; only "true" in any
		// case or "1" counts as true.
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}

	public int getInt() {
		return Integer.parseInt(value.trim());
	}
}
