package WelneTo;

/** A read or a write of a named property; names match without regard to case. */
class PropertyRequest {
	private final String name;
	private final String value;
	private final boolean read;

	private PropertyRequest(String name, String value, boolean read) {
		this.name = name;
		this.value = value;
		this.read = read;
	}

	static PropertyRequest read(String name) {
		return new PropertyRequest(name, null, true);
	}

	static PropertyRequest write(String name, String value) {
		return new PropertyRequest(name, value, false);
	}

	String getName() {
		return name;
	}

	boolean isRead() {
		return read;
	}

	boolean matches(String other) {
		return name.equalsIgnoreCase(other);
	}

	String getValue() {
		return value;
	}
}
