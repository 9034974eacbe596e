/*
 * Holds a schema name and looks its properties up in a flat list of alternating names and values.
 */
package WelneTo;

import java.util.List;

/** A schema (company) of the catalog, with its properties as a name/value list. */
public class SchemaDescriptor implements PropertyBag {
	private final String catalog;
	private final String schema;
	private final List<String> properties;

	public SchemaDescriptor(String catalog, String schema, List<String> properties) {
		this.catalog = catalog;
		this.schema = schema;
		this.properties = properties;
	}

	public String getBaseSchemaName() {
		return schema;
	}

	public String getProperty(String name) {
		return get(name);
	}

	@Override
	public String get(String name) {
		// Only even indexes are compared, ignoring case, and the first match wins, e.g. [Region,
		// EU, region, US] gives EU; a trailing name without a value is never matched.
		for (int i = 0; i + 1 < properties.size(); i += 2) {
			if (properties.get(i).equalsIgnoreCase(name)) {
				return properties.get(i + 1);
			}
		}
		return null;
	}
}
