package WelneTo;

/** The entity type that a request body stands for: its namespace and name. */
public class EntityRef {
	/**
	 * Both fields are null until set, and nothing here checks them.
	 */
	public String namespace;
	public String entityName;
}
