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

	/** The table named by its parts: a table of the replication cache, e.g. its backup table. */
	public static SortOption builder(String catalog, String schema, String name) {
		return new SortOption(catalog, schema, name);
	}

	public SortOption build() {
		return this;
	}

	/** schema.name, or the name where no schema is given. */
	public String getFullName() {
		return schema == null ? name : schema + "." + name;
	}

	public String getDisplayName() {
		return getFullName();
	}

	/** The full name with each part between the quote characters. */
	public String quote(char open, char close) {
		return (schema == null ? "" : open + schema + close + ".") + open + name + close;
	}

	/** The same table: the same catalog, schema and name (ValueMap keys values by table). */
	@Override
	public boolean equals(Object other) {
		return other instanceof SortOption && java.util.Objects.equals(catalog, ((SortOption) other).catalog)
				&& java.util.Objects.equals(schema, ((SortOption) other).schema) && java.util.Objects.equals(name, ((SortOption) other).name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(catalog, schema, name);
	}

	public void accept(QueryVisitor visitor) throws Exception {
		visitor.visit(this);
	}
}
