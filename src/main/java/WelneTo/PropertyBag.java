package WelneTo;

/** Named values, such as the properties of a schema. */
public interface PropertyBag {
	/**
	 * What an unknown name gives is up to the implementation.
	 */
	String get(String name);
}
