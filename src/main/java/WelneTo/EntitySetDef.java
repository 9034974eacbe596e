package WelneTo;

/** An entity set, as the procedure listers see it. */
public class EntitySetDef {
	public String name;
	/** The qualified name of its entity type, and that type once the model is linked. */
	public String typeName;
	/**
	 * This stays null until the model is linked.
	 */
	public ComplexType entityType;
}
