package WelneTo;

import java.util.List;

/** The catalog of a connection: its schema, the company that the connection reads, with the connection as its metadata. */
public class Catalog {
	final ConnectionContext context;
	final List<Schema> schemas;

	public Catalog(ConnectionContext context) {
		this.context = context;
		this.schemas = List.of(new Schema(context.getConnection().getSchemaName(), context.getConnection()));
	}
}
