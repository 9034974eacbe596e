package WelneTo;

/** A property of an entity or complex type. */
public class Property {
	/**
	 * Public fields without checks; null is not refused.
	 */
	public String name;
	public String type;
	/** A key property. */
	public boolean isDirect;
	/** A navigation property. */
	public boolean isNavigable;
}
