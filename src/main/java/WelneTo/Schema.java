package WelneTo;

/** A schema of a catalog and the connection that holds its metadata. */
public class Schema {
	final String name;
	final ConnectionManager2 metadata;

	public Schema(String name, ConnectionManager2 metadata) {
		this.name = name;
		this.metadata = metadata;
	}
}
