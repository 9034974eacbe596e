package WelneTo;

/** A schema of a catalog and the connection that holds its metadata. */
public class Schema {
	/**
	 * Both fields are set once and read directly within the package.
	 */
	final String name;
	final ConnectionManager metadata;

	public Schema(String name, ConnectionManager metadata) {
		this.name = name;
		this.metadata = metadata;
	}
}
