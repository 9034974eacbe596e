/*
 * Builds the cache table's column definition from a source column: alias as name, the cache type
 * name, size or precision and scale, nullability and primary key.
 */
package WelneTo;

import java.sql.Types;

/** The definition of a cache table's column for a column of the source. */
class ColumnDefinitionFactory {
	static ColumnDefinition fromColumn(ColumnInfo column) {
		ColumnDefinition definition = new ColumnDefinition();
		definition.name = column.getAlias();
		definition.hasType = true;
		definition.typeName = CacheProvider.typeNameOf(column.getType());
		if (column.getType() == Types.DECIMAL || column.getType() == Types.NUMERIC) {
			// Precision 0 or less leaves size and scale null; precision 10, scale 2 gives "10" and
			// "2".
			definition.size = column.getPrecision() > 0 ? "" + column.getPrecision() : null;
			definition.scale = column.getPrecision() > 0 ? "" + column.getScale() : null;
		} else if (column.getType() == Types.VARCHAR || column.getType() == Types.CHAR) {
			// Any other type leaves size null.
			definition.size = "" + column.getSize();
		}
		definition.nullable = column.isNullable();
		definition.isPrimaryKey = column.isPrimaryKey();
		return definition;
	}
}
