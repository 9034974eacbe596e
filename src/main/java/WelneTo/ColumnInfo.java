package WelneTo;

/** A column of a table: the row that sys_tablecolumns lists for it, read by property name. */
public class ColumnInfo {
	private final ItemAdapter row;
	private final int id;

	public ColumnInfo(ItemAdapter row, int id) {
		this.row = row;
		this.id = id;
	}

	public String getName() {
		return row.getValue("ColumnName");
	}

	/** The column's OData property (complex.property for a column of a complex property), else its own name. */
	public String getInternalName() {
		return StringUtils.defaultIfEmpty(getProperty("other:internalcolumnname"), getName());
	}

	public String getProperty(String name) {
		return row.getValue(name);
	}

	public String getTableName() {
		return row.getValue("TableName");
	}

	public int getPrecision() {
		return StringUtils.toInt(row.getValue("NumericPrecision"), -1);
	}

	public boolean isKey() {
		return StringUtils.toBoolean(row.getValue("IsKey"), false);
	}

	/** The SQL type (java.sql.Types) of the column's OData type. */
	public int getDataType() {
		String type = StringUtils.defaultIfEmpty(row.getValue("other:internaldatatype"), "");
		// Takes the part after the last '|'. With no '|', lastIndexOf gives -1 and the whole
		// string is used. A missing type becomes "".
		return EdmTypes.typeCode(type.substring(type.lastIndexOf('|') + 1), false);
	}

	/** The position of the column in its table. */
	public int getId() {
		return id;
	}

	/** The column at another position. */
	public ColumnInfo(int id, ColumnInfo column) {
		this(column.row, id);
	}

	/** A column described by its values (a column of the cache database, or one that a cursor adds). */
	public ColumnInfo(String catalog, String typeName, String remarks, String name, String alias, int type, int size) {
		// Not at any table position, so the id is -1.
		this(new ItemAdapter(new ItemData()), -1);
		set("BaseCatalogName", catalog).set("DataTypeName", typeName).set("Description", remarks).set("ColumnName", name).set("other:alias", alias)
				.set("DataType", type).set("ColumnSize", size);
	}

	ColumnInfo set(String name, Object value) {
		// A null value stays unset, so the getters fall back to their defaults rather than reading
		// the text "null".
		row.setValue(name, value == null ? null : String.valueOf(value));
		return this;
	}

	/** A copy of the column (with its attributes) that has these values. */
	public static ColumnInfo withValues(ColumnInfo source, String catalog, String tableName, String schema, String typeName, String remarks, String name, String alias,
			int type, int decimalDigits, int size, int precision, int scale, boolean autoIncrement, boolean identity, boolean nullable, boolean hidden,
			boolean readOnly, boolean primaryKey, boolean unique, boolean indexed, boolean cached) {
		ColumnInfo copy = new ColumnInfo(catalog, typeName, remarks, name, alias, type, size);
		for (String attribute : source.row.getData().getNames()) {
			// Only attributes the new values left unset are copied, so the catalog, name, type and
			// so on given here win over the source's.
			if (copy.row.getValue(attribute) == null) {
				copy.set(attribute, source.row.getValue(attribute));
			}
		}
		// These are set after the copy and so always override the source's values, including false
		// and 0.
		return copy.set("TableName", tableName).set("BaseSchemaName", schema).set("NumericScale", scale).set("NumericPrecision", precision)
				.set("IsAutoIncrement", autoIncrement).set("IsIdentity", identity).set("IsNullable", nullable).set("IsHidden", hidden).set("IsReadOnly", readOnly)
				.set("IsKey", primaryKey).set("IsUnique", unique).set("IsIndexed", indexed).set("IsCached", cached).set("DecimalDigits", decimalDigits);
	}

	/** The name the column has in the cache: its alias, else its name. */
	public String getAlias() {
		return StringUtils.defaultIfEmpty(row.getValue("other:alias"), getName());
	}

	public String getLabel() {
		return getAlias();
	}

	/** The SQL type: the one set, else that of its OData type, else VARCHAR (a column of a result known by name only). */
	public int getType() {
		// An explicit DataType wins. With none, a column without an OData type is VARCHAR;
		// otherwise the type comes from its OData type.
		return StringUtils.toInt(row.getValue("DataType"), row.getValue("other:internaldatatype") == null ? java.sql.Types.VARCHAR : getDataType());
	}

	public int getSqlType() {
		return getType();
	}

	public int getNativeType() {
		return getType();
	}

	public int getTypeCode() {
		return getType();
	}

	public int getLength() {
		return getSize();
	}

	/** Whether $filter may name the column (an Edm.Stream may not). */
	public boolean isFilterable() {
		return flag("other:supportsFilter", true);
	}

	public int getSize() {
		return StringUtils.toInt(row.getValue("ColumnSize"), -1);
	}

	public int getScale() {
		return StringUtils.toInt(row.getValue("NumericScale"), 0);
	}

	public int getDecimalDigits() {
		// With no DecimalDigits the scale is used, and that is 0 when it is unset too.
		return StringUtils.toInt(row.getValue("DecimalDigits"), getScale());
	}

	public String getSchema() {
		return row.getValue("BaseSchemaName");
	}

	public String getCatalog() {
		return row.getValue("BaseCatalogName");
	}

	public String getTypeName() {
		return row.getValue("DataTypeName");
	}

	public String getRemarks() {
		return row.getValue("Description");
	}

	public String getAttribute(String name) throws ODataException {
		return row.getValue(name);
	}

	private boolean flag(String name, boolean defaultValue) {
		return StringUtils.toBoolean(row.getValue(name), defaultValue);
	}

	public boolean isPrimaryKey() {
		return isKey();
	}

	public boolean isNullable() {
		return flag("IsNullable", true);
	}

	public boolean isReadOnly() {
		return flag("IsReadOnly", false);
	}

	public boolean isHidden() {
		return flag("IsHidden", false);
	}

	public boolean isAutoIncrement() {
		return flag("IsAutoIncrement", false);
	}

	public boolean isIdentity() {
		return flag("IsIdentity", false);
	}

	public boolean isUnique() {
		return flag("IsUnique", false);
	}

	public boolean isIndexed() {
		return flag("IsIndexed", false);
	}

	public boolean isCached() {
		return flag("IsCached", false);
	}

	public boolean isDerived() {
		return flag("IsDerived", false);
	}
}
