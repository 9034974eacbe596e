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
		return EdmTypes.typeCode(type.substring(type.lastIndexOf('|') + 1), false);
	}

	/** The position of the column in its table. */
	public int getId() {
		return id;
	}
}
