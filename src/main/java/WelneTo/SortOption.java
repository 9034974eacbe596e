package WelneTo;

/** A table named in a statement, with its catalog and schema where given. */
public class SortOption {
	private final String catalog;
	private final String schema;
	private final String name;

	public SortOption(String catalog, String schema, String name) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public void accept(QueryVisitor visitor) throws Exception {
		visitor.visit(this);
	}
}
