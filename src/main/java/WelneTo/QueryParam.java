/*
 * Describes a column that a cursor adds itself: the base constructor takes the catalog, type name,
 * name, label, SQL type and size, and the other details are kept as named properties.
 */
package WelneTo;

/** A column that a cursor makes itself (SyncColumnsWrapper's _cdatasync_ columns). */
class QueryParam extends ColumnInfo {
	QueryParam(int index, String catalog, String schema, String table, String typeName, String name, String label, int sqlType, int nativeType, int size,
			int precision, int scale, boolean autoIncrement, boolean primaryKey, boolean readOnly, boolean nullable, boolean hidden, boolean unique,
			boolean indexed, Object a, Object b, Object c) {
		// The base takes null as its third argument; schema, table, precision, scale and the flags
		// are stored afterwards through chained set calls.
		super(catalog, typeName, null, name, label, sqlType, size);
		set("BaseSchemaName", schema).set("TableName", table).set("NumericPrecision", precision).set("NumericScale", scale).set("IsAutoIncrement", autoIncrement)
				.set("IsKey", primaryKey).set("IsReadOnly", readOnly).set("IsNullable", nullable).set("IsHidden", hidden).set("IsUnique", unique)
				.set("IsIndexed", indexed);
	}
}
