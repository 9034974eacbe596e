/*
 * Wraps one ItemAdapter row and answers every getter by reading a named value from it through get.
 * The name, schema, catalog and table-type getters read the fixed keys TableName, BaseSchemaName,
 * BaseCatalogName and TableType, while getAnnotation, getProperty and getAttribute all read the
 * same row value that get does.
 */
package WelneTo;

/** The metadata of one table: the row that sys_tables lists for it, read by property name. */
public class UrlBuilder {
	private final ItemAdapter row;

	public UrlBuilder(ItemAdapter row) {
		this.row = row;
	}

	public String get(String name) {
		return row.getValue(name);
	}

	public String getAnnotation(String name) {
		return get(name);
	}

	public String getProperty(String name) {
		return get(name);
	}

	public String getAttribute(String name) {
		return get(name);
	}

	public String getName() {
		return get("TableName");
	}

	public String getTableName() {
		return getName();
	}

	public String getSchemaName() {
		return get("BaseSchemaName");
	}

	public String getCatalogName() {
		return get("BaseCatalogName");
	}

	public String getSchema() {
		return getSchemaName();
	}

	public String getCatalog() {
		return getCatalogName();
	}

	public String getTableType() {
		return get("TableType");
	}
}
