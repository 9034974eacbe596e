package WelneTo;

/** A colour by name. */
class ColorRef {
	private final String name;

	ColorRef(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
